/*
 * Immutable project record; a new instance gets a random UUID id and creation and update times
 * from the current clock unless given.
 */
package com.talbetec.data

import java.util.UUID

/**
 * tipo is stored as raw text; ProjectType.fromRaw maps the default "levantamiento" to
 * LEVANTAMIENTO by name.
 */
data class Project(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val regionForestal: String = "",
    val oficinaLocal: String = "",
    val tipo: String = "levantamiento",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    // Sistema de referencia; por defecto "AUTO:UTM".
    val crs: String = "AUTO:UTM"
)
