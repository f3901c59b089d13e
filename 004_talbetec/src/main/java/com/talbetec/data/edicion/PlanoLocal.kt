/*
 * Maps geographic points to metre offsets from a fixed origin and back, using metres-per-degree
 * factors computed once from the origin latitude; distancia measures straight-line length between
 * the projected points.
 */
package com.talbetec.data.edicion

import com.talbetec.data.GeoPoint
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Plano local para editar geometría en metros alrededor de un origen.
 */
class PlanoLocal(val origen: GeoPoint) {

    private val fi = Math.toRadians(origen.lat)
    /**
     * Both factors are reused unchanged for every point, however far it lies from the origin.
     */
    val metrosPorGradoLat = 111132.954 - 559.822 * cos(2 * fi) + 1.175 * cos(4 * fi)
    val metrosPorGradoLon = 111412.84 * cos(fi) - 93.5 * cos(3 * fi) + 0.118 * cos(5 * fi)

    fun x(p: GeoPoint): Double = (p.lon - origen.lon) * metrosPorGradoLon

    fun y(p: GeoPoint): Double = (p.lat - origen.lat) * metrosPorGradoLat

    fun punto(x: Double, y: Double): GeoPoint = GeoPoint(
        lat = origen.lat + y / metrosPorGradoLat,
        lon = origen.lon + x / metrosPorGradoLon,
    )

    fun distancia(a: GeoPoint, b: GeoPoint): Double = hypot(x(b) - x(a), y(b) - y(a))
}
