package com.talbetec.data

import kotlin.math.max

/**
 * Forma visual del trazo de una capa. Los anchos son píxeles de pantalla y
 * siguen al grosor de línea seleccionado.
 */
enum class FormaDeTrazo {
    /**
     * Every width method has a floor, so thin lines stay visible. For example, grosorPx 2 still
     * draws a 6 px outer stroke, a 2.52 px inner stroke and a 5 px contour.
     */
    NORMAL,
    DOBLE,
    CON_CONTORNO,
    ZIGZAG,
    ONDULADA,
    /** Sin trazo. */
    SIN_TRAZO;

    /** Ancho del trazo exterior (línea única, o la exterior de las dobles). */
    fun anchoExterior(grosorPx: Float) = max(grosorPx, 6f)

    /** Ancho del trazo interior de las formas dobles: una fracción del exterior. */
    fun anchoInterior(grosorPx: Float) = anchoExterior(grosorPx) * 0.42f

    /** Ancho del trazo del contorno de la forma "contorno". */
    fun anchoContorno(grosorPx: Float) = grosorPx + max(3f, grosorPx * 0.6f)

    /** Paso de la onda en zigzag. */
    fun paso(grosorPx: Float) = max(grosorPx * 3.5f, 12f)

    /** Amplitud de las ondas en zigzag y en la línea ondulada. */
    fun amplitud(grosorPx: Float) = max(grosorPx * 1.3f, 4.5f)

    /** Grosor del trazo. */
    fun grosorDelTrazo(grosorPx: Float) = max(grosorPx * 0.6f, 2f)
}
