/*
 * Draws table cells as word-wrapping text areas; each call reloads this same instance's text,
 * font, colors and width for the requested cell and returns it.
 */
package com.belleno.escritorio.consola

import com.belleno.escritorio.ui.Tema
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.table.TableCellRenderer

/** Una celda que muestra TODO el texto: salto de línea por palabra y altura libre. */
internal class CeldaQueEnvuelve(private val monoespaciada: Boolean = false) : JTextArea(), TableCellRenderer {
    init {
        lineWrap = true
        wrapStyleWord = true
        isOpaque = true
        border = BorderFactory.createEmptyBorder(6, 8, 6, 8)
    }

    override fun getTableCellRendererComponent(
        t: JTable, valor: Any?, seleccionada: Boolean, foco: Boolean, fila: Int, columna: Int,
    ): Component {
        text = valor?.toString().orEmpty()
        font = if (monoespaciada) monoespaciada(12f) else t.font
        background = when {
            seleccionada -> t.selectionBackground
            // Unselected odd rows, e.g. row 1 or 3, get the highlight stripe.
            fila % 2 == 1 -> Tema.REALCE
            else -> Tema.PANEL
        }
        foreground = if (seleccionada) t.selectionForeground else t.foreground
        // A column-wide, nearly unbounded size lets the wrapped lines decide the preferred height.
        setSize(t.columnModel.getColumn(columna).width, Short.MAX_VALUE.toInt())
        return this
    }
}
