package com.talbetec.data

import java.util.UUID

/**
 * Each new header gets a fresh id and createdAt, and copy() keeps both.
 */
data class InventoryHeader(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    val nombreSitio: String = "",
    val fecha: String = "",
    val unidadCorte: String = "",
    val tecnico: String = "",
    val rodal: String = "",
    val nombrePropio: String = "",
    /** false mientras la cabecera aún no se ha guardado. */
    val guardado: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
