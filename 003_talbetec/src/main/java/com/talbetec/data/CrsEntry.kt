package com.talbetec.data

/**
 * Code is matched case-insensitively by CrsCatalog.byCode; categoria groups entries.
 */
data class CrsEntry(
    val code: String,
    val name: String,
    val categoria: String,
    /** Texto libre que el buscador también recorre. */
    val claves: String = "",
)
