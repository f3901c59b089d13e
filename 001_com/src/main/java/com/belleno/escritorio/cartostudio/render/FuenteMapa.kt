package com.belleno.escritorio.cartostudio.render

import java.awt.Font

data class FuenteMapa(
    val familia: Familia = Familia.SANS,
    val tamanoPt: Double = 9.0,
    val negrita: Boolean = false,
    val cursiva: Boolean = false,
) {
    /** Conversión puntos tipográficos → mm del lienzo. */
    val tamanoMm: Double get() = tamanoPt * MM_POR_PT

    /** Nombre PDF exportable sin empaquetar binarios (Base14). */
    val nombrePdf: String get() = when (familia) {
        Familia.SANS -> "Helvetica" + sufijo("Bold", "Oblique", "BoldOblique")
        // Plain Times is named "Times-Roman" in the Base14 set, while plain Helvetica and Courier
        // have no suffix.
        Familia.SERIF -> "Times" + if (!negrita && !cursiva) "-Roman" else sufijo("Bold", "Italic", "BoldItalic")
        Familia.MONO -> "Courier" + sufijo("Bold", "Oblique", "BoldOblique")
    }

    /**
     * Bold-and-italic is checked first so it is not reduced to just one style.
     */
    private fun sufijo(bold: String, cursive: String, boldCursive: String): String = when {
        negrita && cursiva -> "-$boldCursive"
        negrita -> "-$bold"
        cursiva -> "-$cursive"
        else -> ""
    }

    /**
     * Fuente AWT cuyo tamaño se expresa en mm en lugar de puntos.
     */
    fun awtEnMm(): Font = Metricas.base(this).deriveFont(tamanoMm.toFloat())

    /**
     * One point is 1/72 inch, so this equals 25.4 / 72 mm; a 9 pt font is about 3.18 mm tall.
     */
    companion object { const val MM_POR_PT = 0.35277777777777775 }
}
