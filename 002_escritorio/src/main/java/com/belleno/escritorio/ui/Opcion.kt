package com.belleno.escritorio.ui

import javax.swing.JRadioButton

/**
 * doc propósito: botón de opción con texto traducible que conserva la etiqueta original en
 * español.
 */
class Opcion(texto: String = "", marcada: Boolean = false) : JRadioButton(texto, marcada) {
    /**
     * The superclass constructor may call the overrides before this runs. Until then, getText
     * falls back to the button's own text.
     */
    private var espanol: String? = texto

    /** doc propósito: guarda el texto original en español además de ponerlo en el botón. */
    override fun setText(texto: String?) {
        espanol = texto
        super.setText(texto)
    }

    /** doc propósito: devuelve el texto en español traducido al idioma activo. */
    override fun getText(): String? = espanol?.let(Idiomas::t) ?: super.getText()
}
