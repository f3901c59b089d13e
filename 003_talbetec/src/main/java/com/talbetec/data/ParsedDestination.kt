package com.talbetec.data

/** Destino ya interpretado, con su formato de origen y la interpretación legible. */
data class ParsedDestination(
    val point: GeoPoint,
    val format: DestinationFormat,
    val interpretation: String
)
