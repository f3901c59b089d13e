package com.talbetec.data

/**
 * Fila de la tabla de atributos de una entidad: los textos ya formateados para la pantalla,
 * los valores en crudo en [crudos], el ID interno de la entidad y su número correlativo.
 */
data class FilaDeTabla(
    val entidadId: String,
    val numero: Int,
    val textos: List<String>,
    val crudos: List<String?>,
    val areaHa: Double?,
    val longitudKm: Double?
)
