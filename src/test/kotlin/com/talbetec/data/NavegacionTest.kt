/*
 * Exercises two navigation pieces. The first is the pointer chain, fed thirty noisy GPS readings
 * of one still point while the device is reported still. The second is a navigation session that
 * reports nothing until started and then reaches its target after repeated fixes on it.
 */
package com.talbetec.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NavegacionTest {
    @Test
    fun `la cadena del puntero deja quieto el punto que se lee quieto`() {
        val cadena = CadenaDelPuntero()
        // procesar can return null for a reading; the elvis keeps the last non-null result.
        var ultimo: CadenaDelPuntero.Resultado? = null
        for (i in 0 until 30) {
            // Lecturas con ±1 m de ruido alrededor de un mismo punto, una por segundo.
            val ruido = if (i % 2 == 0) 0.000009 else -0.000009
            // Timestamps start at 1 000 000 ms and step 1 000 ms, and the same value fills the
            // three time fields of the reading.
            val t = 1_000_000L + i * 1_000L
            ultimo = cadena.procesar(
                LecturaDePosicion(14.5 + ruido, -90.5 - ruido, 4.0, FuenteDeLectura.GPS, 0.0, t, t, t),
                EstadoDelAparato.QUIETO,
            ) ?: ultimo
        }
        val r = assertNotNull(ultimo)
        // The result must stay within 3 m of the true point even though readings alternate
        // ±0.000009° around it.
        assertTrue(CoherenciaDelPuntero.distanciaMetros(r.lat, r.lon, 14.5, -90.5) < 3.0)
        assertTrue(r.radioM.isFinite() && r.radioM > 0.0)
    }

    @Test
    fun `la sesion de navegacion da distancia y rumbo y llega tras varias lecturas dentro del radio`() {
        val destino = GeoPoint(14.5, -90.5)
        val sesion = NavigationSession("Parcela 3", destino)
        // Before start(), update returns null even for a fix right on the destination.
        assertNull(sesion.update(NavigationFix(GeoPoint(14.5, -90.5), 3.0, 0L)))
        sesion.start()
        val lejos = assertNotNull(sesion.update(NavigationFix(GeoPoint(14.5018, -90.5), 3.0, 1_000L)))
        // The fix is 0.0018° of latitude north, about 199 m, so the target lies due south: bearing
        // 180°.
        assertEquals(199.0, lejos.reading.distanceM, 2.0)
        assertEquals(180.0, lejos.reading.bearingDeg, 1.0)
        assertFalse(lejos.reading.arrived)
        // Fixes 2 to 30 sit exactly on the destination one second apart; only the last must report
        // arrival, after which the phase must be ALCANZADO.
        val llegadas = (2..30).map { sesion.update(NavigationFix(destino, 3.0, it * 1_000L))!!.reading.arrived }
        assertTrue(llegadas.last())
        assertEquals(NavigationPhase.ALCANZADO, sesion.phase)
    }
}
