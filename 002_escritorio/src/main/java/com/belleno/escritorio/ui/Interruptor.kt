/*
 * A toggle button that keeps its text and tooltip as set and passes them through Idiomas.t on
 * every read, so they follow the current language; a null value falls back to the superclass's.
 */
package com.belleno.escritorio.ui

import javax.swing.JToggleButton

class Interruptor(texto: String = "", encendido: Boolean = false) : JToggleButton(texto, encendido) {
    private var espanol: String? = texto
    private var ayudaEnEspanol: String? = null

    override fun setText(texto: String?) {
        espanol = texto
        super.setText(texto)
    }

    override fun getText(): String? {
        return espanol?.let { Idiomas.t(it) } ?: super.getText()
    }

    override fun setToolTipText(texto: String?) {
        ayudaEnEspanol = texto
        super.setToolTipText(texto)
    }

    override fun getToolTipText(): String? {
        return ayudaEnEspanol?.let { Idiomas.t(it) } ?: super.getToolTipText()
    }
}
