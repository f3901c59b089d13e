/*
 * Checks the geometry helpers in one test. It builds contour lines on a synthetic elevation grid
 * and measures the geodesic area of a circular buffer. It checks distance and bearing back from a
 * computed destination and the area of a square built from destinations. It also parses typed
 * destination coordinates in UTM, degrees-minutes-seconds and decimal degrees with hemisphere
 * letters.
 */
package com.talbetec.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class GeometriaTest {
    @Test
    fun `curvas de nivel de una ladera, buffer, rumbos, medidas y destinos escritos`() {
        // Ladera que sube 1 m por columna: las curvas cada 2 m son verticales.
        val grid = ElevationGrid(6, 5, FloatArray(30) { (it % 6).toFloat() })
        val curvas = buildContours(grid, 2.0)
        // Cell values run 0 to 5 along each row (it % 6), so with a 2 m interval the test expects
        // curves only at 2 and 4, none at the lowest value 0.
        assertEquals(setOf(2.0, 4.0), curvas.map { it.nivel }.toSet())
        assertTrue(curvas.first { it.nivel == 2.0 }.puntos.all { kotlin.math.abs(it.x - 2.0) < 1e-9 })

        val centro = GeoPoint(14.5, -90.5)
        val circulo = BufferTools.bufferPunto(centro, 100.0)
        // A 100 m radius circle covers π·100² ≈ 31 416 m², about 3.14 ha; the 0.01 ha tolerance
        // absorbs the gap between the buffer and a true circle.
        assertEquals(Math.PI * 100.0 * 100.0 / 10_000.0, geodesicAreaHa(circulo), 0.01)

        // The point 1 000 m away at bearing 90° must give back that distance and that bearing
        // through distanceM and bearing, within 0.01.
        val norte = RouteTools.destination(centro, 90.0, 1_000.0)
        assertEquals(1_000.0, RouteTools.distanceM(centro, norte), 0.01)
        assertEquals(90.0, RouteTools.bearing(centro, norte), 0.01)
        val lado = listOf(centro, RouteTools.destination(centro, 0.0, 100.0), RouteTools.destination(RouteTools.destination(centro, 0.0, 100.0), 90.0, 100.0), RouteTools.destination(centro, 90.0, 100.0))
        // Corners 100 m apart along bearings 0° and 90° close a 100 m by 100 m square: 10 000 m²,
        // which is 1 ha.
        assertEquals(1.0, measureArea(lado).hectares, 0.001)

        val utm = assertNotNull(parseDestinationCoordinate("15P 771000 1604000"))
        assertEquals(DestinationFormat.UTM, utm.format)
        val gms = assertNotNull(parseDestinationCoordinate("14°30'00\"N 90°30'00\"W"))
        assertEquals(14.5, gms.point.lat, 1e-6)
        assertEquals(-90.5, gms.point.lon, 1e-6)
        // Grados decimales con su símbolo y su hemisferio.
        val decimalesConHemisferio = assertNotNull(parseDestinationCoordinate("37.5°S 71.25°W"))
        assertEquals(-37.5, decimalesConHemisferio.point.lat, 1e-6)
        assertEquals(-71.25, decimalesConHemisferio.point.lon, 1e-6)
    }
}
