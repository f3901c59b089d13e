package com.talbetec.calc

/**
 * Estado del diámetro a 6 m de un árbol (d₆).
 */
sealed interface EstadoD6 {
    /** Sin medidas del árbol. */
    data object SinDatos : EstadoD6

    /** d₆ medido directamente. */
    data class Medido(val diametroCm: Double) : EstadoD6

    /** d₆ obtenido por interpolación entre la sección de arriba y la de abajo. */
    data class Interpolado(
        val diametroCm: Double,
        val entreM: Double,
        val yM: Double,
    ) : EstadoD6

    /** El árbol no llega a los 6 m. */
    data object NoLlega : EstadoD6

    /** Hay que medir primero en una sección por encima del 6 para poder interpolar. */
    data class FaltaSeccionArriba(val alturaMasAltaM: Double) : EstadoD6

    /** Tiene d₆ para presentar y calcular (medido o interpolado). */
    val disponible: Boolean get() = this is Medido || this is Interpolado
}

/** Altura de referencia del d₆ (metros). */
const val ALTURA_D6_M = 6.0

/**
 * Pareja de secciones que rodea los 6 m: la última que, desde el tocón y a pasos de [intervaloM],
 * no pasa de 6 m, y la siguiente. Null si el intervalo o el tocón no valen, si el árbol no pasa
 * de 6 m, si el tocón queda por encima de 6 m o si la sección alta supera [alturaTotalM].
 *
 * [alturaToconM] admite 0.
 */
fun seccionadoAlrededorDeD6(
    alturaToconM: Double,
    intervaloM: Double,
    alturaTotalM: Double = Double.MAX_VALUE,
): SeccionadoYD6? {
    if (intervaloM <= 0.0 || alturaToconM < 0.0) return null
    // A tree of exactly 6 m is rejected too: it has no section above 6 m.
    if (alturaTotalM <= ALTURA_D6_M) return null
    if (alturaToconM > ALTURA_D6_M) return null
    // n is the number of whole steps that fit below 6 m. The numerator is never negative here, so
    // toInt() rounds down. Example: stump 0.3, step 2 gives 5.7/2 = 2.85, so n = 2, giving
    // sections at 4.3 and 6.3.
    val n = ((ALTURA_D6_M - alturaToconM) / intervaloM).toInt()
    val menor = alturaToconM + n * intervaloM
    val mayor = menor + intervaloM
    // The upper section must lie on the tree, or there is nothing to interpolate against.
    if (mayor > alturaTotalM) return null
    return SeccionadoYD6(menor, mayor)
}
