package com.belleno.escritorio.proyecto

/**
 * Una parcela permanente de un [EstudioCrecimiento]: su identificador, su
 * superficie y, si se conoce, el año en que se plantó (para la edad del
 * índice de sitio).
 */
data class ParcelaDeCrecimiento(
    val id: String,
    val superficieHa: Double,
    val anioPlantacion: Double? = null,
)
