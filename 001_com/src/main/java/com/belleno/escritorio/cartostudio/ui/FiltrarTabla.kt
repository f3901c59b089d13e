/*
 * Wraps the table filter as a no-argument function for use as a callback; each call hands the
 * stored search field, studio, layer reference, checkbox and sorter to
 * DialogosDeCapa.tablaFiltrar.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.ui.Casilla

import javax.swing.JTextField
import javax.swing.table.TableRowSorter

import kotlin.jvm.internal.Ref

// Vuelve a aplicar el filtro de la tabla.
internal class FiltrarTabla(
    private val buscar: JTextField,
    private val estudio: Estudio,
    private val capa: Ref.ObjectRef<CapaCarto>,
    private val soloElegidos: Casilla,
    private val sorter: TableRowSorter<*>,
) : () -> Unit {
    override fun invoke() {
        DialogosDeCapa.tablaFiltrar(buscar, estudio, capa, soloElegidos, sorter)
    }
}
