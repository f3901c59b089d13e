package com.belleno.escritorio.ui

import javax.swing.JCheckBox

/**
 * Casilla que guarda su etiqueta en español y la traduce al leerla.
 */
class Casilla(texto: String = "", marcada: Boolean = false) : JCheckBox(texto, marcada) {
    private var espanol: String? = texto

    override fun setText(texto: String?) {
        espanol = texto
        super.setText(texto)
    }

    /**
     * Translates on each read. With no stored text it falls back to the text held by the
     * component.
     */
    override fun getText(): String? = espanol?.let(Idiomas::t) ?: super.getText()
}
