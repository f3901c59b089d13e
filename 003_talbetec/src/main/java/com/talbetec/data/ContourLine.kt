package com.talbetec.data

/**
 * UNA polilínea de curva de nivel ya simplificada: vértices en coordenadas de grilla,
 * su [nivel] en metros y si [esMaestra].
 */
data class ContourLine(
    val nivel: Double,
    val puntos: List<GridPoint>,
    val esMaestra: Boolean,
)
