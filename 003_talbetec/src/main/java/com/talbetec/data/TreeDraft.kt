/*
 * Editable form state for one tree record, with every measured value held as text and a random
 * UUID assigned when no id is given.
 */
package com.talbetec.data

import java.util.UUID

/**
 * The default defecto matches the first entry of TreeFieldOptions.defects.
 */
data class TreeDraft(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String = "",
    val headerId: String = "",
    val numero: Int = 1,
    val especie: String = "",
    val dap: String = "",
    val alt: String = "",
    val clase: String = "",
    val defectoPorcentaje: String = "",
    val defecto: String = "Ninguno",
    val observacion: String = "",
    val lat: String = "",
    val lon: String = "",
    val accuracy: String = "",
    val displayAccuracy: String = "",
    val photoPath: String? = null,
)
