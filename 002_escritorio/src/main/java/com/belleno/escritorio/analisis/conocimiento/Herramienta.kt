package com.belleno.escritorio.analisis.conocimiento

/** Una herramienta dentro de un módulo. */
data class Herramienta(
    val nombre: String,
    val paraQue: String,
    val comoSeUsa: String,
    val ojo: String = "",
    val ordenes: List<String> = emptyList()
)
