package com.talbetec.data.coordenadas

import com.talbetec.data.GeoPoint

/** Un punto leído del archivo, ya convertido a [GeoPoint]. */
data class PuntoImportado(
    val fila: Int,
    val punto: GeoPoint,
    val nombre: String,
    val grupo: String?,
    val orden: Double?,
    val z: Double?,
    /** Atributos adicionales de la fila. */
    val atributos: Map<String, String>,
)
