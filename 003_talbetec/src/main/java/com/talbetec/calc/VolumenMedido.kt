package com.talbetec.calc

/** Resultado de un cálculo de volumen a partir de los puntos medidos. */
data class VolumenMedido(
    val arbolId: String,
    val volumenM3: Double,
    /** Serie (altura desde la base en m, volumen acumulado en m³). */
    val acumuladoPorAltura: List<Pair<Double, Double>>,
    val seccionesUsadas: Int,
    val conCorteza: Boolean,
    val avisos: List<String>,
)
