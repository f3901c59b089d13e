@file:JvmName("MovimientoSostenidoKt")

package com.talbetec.data

import kotlin.math.cos

/**
 * Fixed metres per degree of latitude. This is a flat approximation meant for short distances.
 */
private const val METROS_POR_GRADO_LAT = 111_320.0

/**
 * Desplazamiento entre dos coordenadas GPS, en metros planos sobre el terreno:
 * x = Este, y = Norte, desde (latDesde, lonDesde) hacia (latHasta, lonHasta).
 * Usa una cantidad fija de metros por grado de latitud y corrige la longitud por
 * el coseno de la latitud media.
 */
fun desplazamientoEnMetros(
    latDesde: Double,
    lonDesde: Double,
    latHasta: Double,
    lonHasta: Double,
): Pair<Double, Double> {
    val norte = (latHasta - latDesde) * METROS_POR_GRADO_LAT
    // Longitude degrees shrink with latitude: at 60° one degree spans about 55,660 m.
    val este = (lonHasta - lonDesde) * METROS_POR_GRADO_LAT *
        cos(Math.toRadians((latDesde + latHasta) / 2.0))
    // Coordenadas inutilizables (NaN, infinitas) se entregan como (0, 0).
    if (este.isInfinite() || este.isNaN()) return 0.0 to 0.0
    if (norte.isInfinite() || norte.isNaN()) return 0.0 to 0.0
    return este to norte
}
