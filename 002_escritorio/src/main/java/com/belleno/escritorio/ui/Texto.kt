/*
 * Builds read-only, transparent text areas that wrap long text at word boundaries, styled like
 * labels.
 */
package com.belleno.escritorio.ui

import java.awt.Color
import javax.swing.JTextArea

object Texto {
    fun parrafo(texto: String, color: Color = Tema.TINTA, tam: Float = 12.5f, negrita: Boolean = false): JTextArea =
        JTextArea(texto).apply {
            // Not editable or focusable, so it never takes the caret or keyboard focus.
            lineWrap = true; wrapStyleWord = true; isEditable = false; isFocusable = false
            isOpaque = false; border = null
            font = Tema.fuente(tam, negrita); foreground = color
        }
}
