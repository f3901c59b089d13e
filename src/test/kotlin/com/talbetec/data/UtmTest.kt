/*
 * Checks WGS84 to UTM conversion on the central meridian of zone 15, at the equator and at 10°
 * south.
 */
package com.talbetec.data

import kotlin.test.Test
import kotlin.test.assertEquals

class UtmTest {
    @Test
    fun `un punto del meridiano central cae en el falso este y el sur suma el falso norte`() {
        val ecuador = wgs84ToUtm(GeoPoint(0.0, -93.0))
        // floor((−93 + 180) / 6) + 1 = 15, and −93° is that zone's central meridian, so easting
        // equals the 500 000 m false easting.
        assertEquals(15, ecuador.zone)
        assertEquals(500000.0, ecuador.easting, 0.01)
        assertEquals(0.0, ecuador.northing, 0.01)

        // 10° S: arco de meridiano 1 105 854.83 m por k0 = 0.9996, restado de 10 000 000.
        val sur = wgs84ToUtm(GeoPoint(-10.0, -93.0))
        assertEquals("S", sur.hemisphere)
        assertEquals(10_000_000.0 - 1_105_854.83 * 0.9996, sur.northing, 1.0)
    }
}
