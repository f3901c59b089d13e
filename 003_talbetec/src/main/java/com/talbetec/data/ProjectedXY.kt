package com.talbetec.data

// Coordenadas planas proyectadas.
data class ProjectedXY(
    val x: Double,
    val y: Double,
    val unidad: String // unidad de las coordenadas
)
