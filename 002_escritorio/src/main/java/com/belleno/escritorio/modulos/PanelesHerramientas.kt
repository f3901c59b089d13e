/*
 * Small Swing helpers shared by the tool panels: a table model that refuses every edit, a text
 * field with a default width of 12 columns, and a bold 14-point result label.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.Etiqueta
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JTextField
import javax.swing.table.DefaultTableModel

/** Modelo de tabla cuyas celdas no se pueden editar. */
private fun soloLectura(vararg columnas: String) =
    object : DefaultTableModel(columnas, 0) {
        override fun isCellEditable(fila: Int, columna: Int) = false
    }

fun campo(ancho: Int = 12) = JTextField(ancho)
/**
 * Starts with a single space rather than empty text, with 10 pixels of padding above.
 */
fun etiquetaResultado() = Etiqueta(" ").apply {
    font = font.deriveFont(Font.BOLD, 14f); border = BorderFactory.createEmptyBorder(10, 0, 0, 0)
}
