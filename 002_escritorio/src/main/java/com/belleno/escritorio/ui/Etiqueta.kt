package com.belleno.escritorio.ui

import javax.swing.JLabel

/**
 * Etiqueta cuyo texto atiende al idioma elegido.
 *
 * Se escribe la cadena en español, tal como aparece en el código, y la pantalla la muestra en el
 * idioma activo: el texto se traduce cada vez que se lee.
 */
class Etiqueta(
    texto: String = "",
    // Si es true, el texto se muestra en mayúsculas.
    private val mayusculas: Boolean = false,
) : JLabel(texto) {

    /** La cadena en español, tal como está en el código. Es la clave que sirve para traducirla. */
    private var espanol: String? = texto

    /**
     * Los valores que le dan sentido al texto. Se guardan y no se pegan enseguida, porque
     * traducir la plantilla y rellenarla a mano la dejaría en el idioma de entonces.
     */
    private var valores: Array<out Any>? = null

    /**
     * Translation happens on every read, so a language change appears the next time Swing reads
     * the text, without another setText. While JLabel's constructor runs, espanol is still null,
     * so this falls back to the raw text.
     */
    private fun traducido(): String? {
        // super.getText(): getText() está sobreescrito y devuelve la traducción.
        val base = espanol ?: return super.getText()
        val correcto = valores?.let { Idiomas.conValores(base, *it) } ?: Idiomas.t(base)
        return if (mayusculas) correcto.uppercase() else correcto
    }

    // Se sobreescriben setText y getText: así getText(), text = ... y setText(...) pasan todos por aquí.
    override fun getText(): String? = traducido()

    override fun setText(texto: String?) {
        espanol = texto
        // Any plain setText drops stored values, so a template is never filled with values from an
        // earlier call.
        valores = null
        super.setText(texto)
    }

    /** Escribe una plantilla con sus valores; se traduce y se rellena al leerla. */
    fun conValores(plantilla: String, vararg valores: Any) {
        // Order matters here: assigning text clears valores, so the values must be stored after
        // it.
        text = plantilla
        this.valores = valores
        // JLabel only redraws when the template changes; with the same one the new values need it here.
        revalidate(); repaint()
    }

    /** La cadena tal como está en el código, sin traducir. */
    fun textoOriginal(): String = espanol.orEmpty()
}
