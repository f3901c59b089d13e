package com.talbetec.calc

/**
 * Árbol con su geometría como LISTA de secciones, más sus metadatos de árbol.
 */
data class ArbolSeccionado(
    val id: String,
    val especie: String,
    val dapCm: Double,
    val alturaTotalM: Double,
    /** Altura del tocón en m. */
    val alturaToconM: Double = 0.30,
    val secciones: List<SeccionFuste> = emptyList(),
    /**
     * Código NORMALIZADO de especie. Vacío si el origen no lo trae.
     */
    val codigoEspecie: String = "",
)
