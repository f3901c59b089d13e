package com.talbetec.data

/** Coordenadas planas con su etiqueta; geografico indica si son coordenadas geográficas. */
internal data class PlanarCoordinates(
    val xy: List<Pair<Double, Double>>,
    val label: String,
    val geografico: Boolean = false
)
