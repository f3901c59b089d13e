package com.belleno.escritorio.cartostudio.render

/**
 * Familia tipográfica base de CartoStudio.
 *
 * Cada familia declara su par de trabajo:
 *  - [enPantalla] → nombre de la fuente en pantalla.
 *  - [pdfBase]    → nombre de la fuente base para el PDF.
 *
 * Pares: Arial≈Helvetica, Times New Roman≈Times, Courier New≈Courier.
 */
enum class Familia(
    val clave: String,
    val nombre: String,
    /** Nombre de la fuente usada en pantalla. */
    val enPantalla: String,
    /** Fuente de la familia para el PDF. */
    val pdfBase: String
) {
    /**
     * deClave matches clave exactly, case included. nombre is the visible label. enPantalla and
     * pdfBase name the paired fonts.
     */
    SANS("sans", "Sans (Helvetica / Arial)", "Arial", "Helvetica"),
    SERIF("serif", "Serif (Times)", "Times New Roman", "Times"),
    MONO("mono", "Monoespaciada (Courier)", "Courier New", "Courier");

    /**
     * A null, unknown or differently cased key returns SANS instead of failing.
     */
    companion object {
        /** Por clave; por defecto Sans. */
        fun deClave(c: String?): Familia = entries.firstOrNull { it.clave == c } ?: SANS
    }
}
