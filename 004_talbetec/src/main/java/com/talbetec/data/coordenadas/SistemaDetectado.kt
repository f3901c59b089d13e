package com.talbetec.data.coordenadas

/**
 * Sistema de coordenadas inferido para el archivo.
 */
data class SistemaDetectado(
    val epsg: Int?,            // null = desconocido
    val nombre: String,
    val fuente: Mensaje,
)
