package com.belleno.escritorio.cartostudio.preparacion

/** Criterios de la secuencia de preparación. */
data class Criterios(
    val tolerancia: Double? = null,
    val anchoMaximoDeAstilla: Double? = null,
    val areaMinimaM2: Double = 1.0,
    val huecoMaximoM2: Double? = null,
    val resolverEncimasGrandes: Boolean = false,
    val prioridad: List<String> = emptyList(),
    val recortarLineas: Set<String> = emptySet(),
    val quitarPuntosFuera: Set<String> = emptySet(),
    val sinTocar: Set<String> = emptySet(),
    val papeles: Map<String, Papel> = emptyMap(),
    val limites: Map<String, String> = emptyMap(),
    val extenderLineasM: Double? = null,
    val rellenarTodosLosHuecos: Boolean = false,
)
