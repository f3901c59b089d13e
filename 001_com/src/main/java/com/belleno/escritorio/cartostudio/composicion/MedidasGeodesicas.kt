/*
 * Measures JTS geometries in geodesic terms: polygon area in hectares and line or ring length in
 * meters. Each ring or line becomes a list of GeoPoint, which goes to the library's area and
 * distance functions. Multi-geometries are summed part by part, and other geometry types give 0.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.talbetec.data.GeoPoint
import com.talbetec.data.geodesicDistanceMeters
import com.talbetec.data.polygonAreaSquareMeters
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.MultiLineString
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon

/**
 * Área y perímetro geodésicos, medidos sobre coordenadas geográficas y no
 * sobre el plano de proyección.
 */
object MedidasGeodesicas {

    /**
     * The coordinate order is swapped: y goes first and x second.
     */
    private fun puntos(ls: LineString): List<GeoPoint> =
        ls.coordinates.map { GeoPoint(it.y, it.x) }

    fun areaHa(g: Geometry): Double = when (g) {
        is Polygon -> {
            // The area in square meters is divided by 10,000 to give hectares, so 25,000 m²
            // becomes 2.5 ha.
            val exterior = polygonAreaSquareMeters(puntos(g.exteriorRing))
            // Hole areas are summed and subtracted from the exterior area.
            val huecos = (0 until g.numInteriorRing).fold(0.0) { acc, i ->
                acc + polygonAreaSquareMeters(puntos(g.getInteriorRingN(i)))
            }
            (exterior - huecos) / 10_000.0
        }

        is MultiPolygon -> (0 until g.numGeometries).fold(0.0) { acc, i ->
            acc + areaHa(g.getGeometryN(i))
        }

        else -> 0.0
    }

    /**
     * A polygon's perimeter counts its hole rings as well as its exterior.
     */
    fun perimetroM(g: Geometry): Double = when (g) {
        is Polygon -> longitudDe(puntos(g.exteriorRing)) + (0 until g.numInteriorRing)
            .fold(0.0) { acc, i -> acc + longitudDe(puntos(g.getInteriorRingN(i))) }

        is LineString -> longitudDe(puntos(g))
        is MultiPolygon, is MultiLineString ->
            (0 until g.numGeometries).fold(0.0) { acc, i ->
                acc + perimetroM(g.getGeometryN(i))
            }

        else -> 0.0
    }

    /**
     * Sums the distances between consecutive points, so fewer than two points give 0. JTS closes
     * its rings, so a ring's closing segment is counted.
     */
    private fun longitudDe(p: List<GeoPoint>): Double =
        p.zipWithNext().fold(0.0) { acc, (a, b) -> acc + geodesicDistanceMeters(a, b) }
}
