package com.belleno.escritorio.ui

import javax.swing.JButton

/**
 * Boton con la misma traduccion diferida que [Casilla]. La etiqueta se guarda
 * siempre en español y su traducción se resuelve al leerla.
 */
class Boton(texto: String = "", ayuda: String = "") : JButton(texto) {
    private var espanol: String? = texto
    private var ayudaEnEspanol: String? = null

    init {
        // Blank help sets no tooltip.
        if (ayuda.isNotBlank()) toolTipText = ayuda
    }

    override fun setText(texto: String?) {
        espanol = texto
        super.setText(texto)
    }

    /**
     * The Spanish text is translated on every read, so a language change applies without setting
     * the text again.
     */
    override fun getText(): String? = espanol?.let(Idiomas::t) ?: super.getText()

    override fun setToolTipText(texto: String?) {
        ayudaEnEspanol = texto
        super.setToolTipText(texto)
    }

    override fun getToolTipText(): String? =
        ayudaEnEspanol?.let(Idiomas::t) ?: super.getToolTipText()
}

/** Traduce el texto en español o, si no lo hay, recurre a [siNoHay]. */
private inline fun traducido(espanol: String?, siNoHay: () -> String?): String? =
    if (espanol == null) siNoHay() else Idiomas.t(espanol)
