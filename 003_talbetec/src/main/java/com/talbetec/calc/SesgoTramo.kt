package com.talbetec.calc

/**
 * Un tramo de altura relativa con el sesgo y el error cuadrático medio
 * de las secciones que caen dentro.
 */
data class SesgoTramo(
    val desdeRelativa: Double,
    val hastaRelativa: Double,
    val nSecciones: Int,
    /** Sesgo en centímetros. */
    val sesgoCm: Double,
    /** Raíz del promedio de residuos al cuadrado, en centímetros. */
    val rmseCm: Double
)
