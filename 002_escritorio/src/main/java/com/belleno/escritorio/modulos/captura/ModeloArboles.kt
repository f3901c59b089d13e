/*
 * Table model for the tree-capture grid, built from the given column headers, where every cell
 * accepts edits.
 */
package com.belleno.escritorio.modulos.captura

import com.belleno.escritorio.ui.ModeloPorBloques

/** Todas las celdas son editables. */
internal class ModeloArboles(columnas: Array<Any>) : ModeloPorBloques(columnas, 0) {
    /**
     * Both indexes are ignored, so rows added later, including blank ones, are editable too.
     */
    override fun isCellEditable(fila: Int, columna: Int) = true
}
