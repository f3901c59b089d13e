package com.talbetec.data

import java.util.UUID

/** Una geometría trazada en un proyecto. */
data class GeoFeature(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    val tipo: String,
    val nombre: String = "",
    val descripcion: String = "",
    val geometryJson: String,
    val areaHa: Double? = null,
    val longitudKm: Double? = null,
    val attributesJson: String = "{}",
    val colorHex: String = "#1A3D20",
    val createdAt: Long = System.currentTimeMillis(),
    // Capa a la que pertenece; vacía si la geometría es su propia capa.
    val layerId: String = "",
    val layerName: String = ""
) {
    /**
     * A feature without a layer forms a group of its own, keyed by its own id.
     */
    val groupingId: String get() = layerId.ifBlank { id }
    /**
     * Falls back to the feature name, then the type, then "Capa", so it is never blank.
     */
    val groupingName: String get() = layerName.ifBlank { nombre.ifBlank { tipo.ifBlank { "Capa" } } }
}
