/*
 * Bundles one map feature's fields as strings, defaulting to a random UUID id, the "punto" type
 * and an empty JSON attribute object.
 */
package com.talbetec.data

import java.util.UUID

/**
 * Area and length are kept as text rather than numbers, and stay empty until set.
 */
data class FeatureDraft(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String = "",
    val tipo: String = "punto",
    val nombre: String = "",
    val descripcion: String = "",
    val geometryJson: String = "",
    val areaHa: String = "",
    val longitudKm: String = "",
    val attributesJson: String = "{}",
    val colorHex: String = "#1A3D20"
)
