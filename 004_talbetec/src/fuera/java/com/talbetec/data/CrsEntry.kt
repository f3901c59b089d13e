package com.talbetec.data

/**
 * Entrada del catálogo integrado de CRS para exportación. `claves` agrega
 * texto libre que el buscador también recorre.
 */
data class CrsEntry(
    val code: String,
    val name: String,
    val categoria: String,
    val claves: String = "",
)
