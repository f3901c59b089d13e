package com.belleno.escritorio.ui

import java.awt.Component
import java.awt.event.MouseEvent
import java.util.EventObject
import javax.swing.AbstractCellEditor
import javax.swing.BorderFactory
import javax.swing.JTable
import javax.swing.table.TableCellEditor

/**
 * EL SELECTOR COMO EDITOR DE CELDA.
 *
 * La celda se edita con un [SelectorEspecie] y queda con el código de la especie elegida.
 *
 * El componente es un ÚNICO [SelectorEspecie] que se reutiliza celda a celda, no uno creado por
 * cada edición.
 */
class EditorEspecieEnTabla : AbstractCellEditor(), TableCellEditor {

    /**
     * One selector is shared by every cell. Each edit overwrites its codigo, so nothing from a
     * previous cell carries over.
     */
    private val selector = SelectorEspecie()

    override fun getTableCellEditorComponent(
        tabla: JTable, valor: Any?, seleccionada: Boolean, fila: Int, columna: Int,
    ): Component {
        // A null cell value starts the editor with an empty code.
        selector.codigo = valor?.toString().orEmpty()
        // Sin borde propio dentro de la celda.
        selector.border = BorderFactory.createEmptyBorder()
        return selector
    }

    /**
     * The table stores whatever code the selector holds when editing stops.
     */
    override fun getCellEditorValue(): Any = selector.codigo

    /**
     * Con el ratón, la edición empieza con el doble clic; un clic suelto solo selecciona la fila.
     * Cualquier otro evento empieza la edición.
     */
    override fun isCellEditable(evento: EventObject?): Boolean =
        if (evento is MouseEvent) evento.clickCount >= 2 else true
}
