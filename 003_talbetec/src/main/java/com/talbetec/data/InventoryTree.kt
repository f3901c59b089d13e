/*
 * Holds one tree record of an inventory, tied to a project and a header by id, with optional
 * measurements, position, accuracy and photo path.
 */
package com.talbetec.data

import java.util.UUID

/**
 * Each tree gets a random UUID id and a creation time by default; rawAccuracy defaults to accuracy
 * and displayAccuracy to rawAccuracy, so passing only accuracy fills all three.
 */
data class InventoryTree(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    val headerId: String,
    val numero: Int,
    val especie: String = "",
    val dap: Double? = null,
    val alt: Double? = null,
    val clase: Int? = null,
    val defectoPorcentaje: Double? = null,
    val defecto: String = "Ninguno",
    val observacion: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracy: Double? = null,
    val rawAccuracy: Double? = accuracy,
    val displayAccuracy: Double? = rawAccuracy,
    val photoPath: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
