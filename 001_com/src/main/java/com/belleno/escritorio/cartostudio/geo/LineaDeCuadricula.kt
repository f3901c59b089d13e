package com.belleno.escritorio.cartostudio.geo

/**
 * Una línea entera de la grilla UTM, en las coordenadas del mapa frente al que
 * se calculó (lng/lat para un mapa geográfico, el sistema del proyecto si no).
 */
data class LineaDeCuadricula(
    /** Valor del UTM que define la línea (200000, 5130000…). */
    val valor: Double,
    /** true = línea vertical (x constante); false = horizontal (y constante). */
    val vertical: Boolean,
    /** Puntos a lo largo de la línea, en las coordenadas del mapa. */
    val puntos: List<DoubleArray>,
)
