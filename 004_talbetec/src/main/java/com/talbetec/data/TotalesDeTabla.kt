package com.talbetec.data

/**
 * Los totales del pie de la tabla: número de elementos, superficie y longitud.
 */
data class TotalesDeTabla(
    val elementos: Int,
    val areaHa: Double?,
    val longitudKm: Double?
)
