/*
 * Converts 14.1, -87.2 to UTM with the panel's buttons, expecting zone 16 and an easting and
 * northing within a centimetre. It then clears the geographic fields and converts back, checking
 * degrees and the DMS text each way.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import javax.swing.JTextField
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Herramientas, Coordenadas: de geográfica a UTM y de vuelta, pulsando sus botones. */
class PanelCoordenadasTest {

    @Test
    fun `convierte una coordenada a UTM y de vuelta, con sus grados, minutos y segundos`() {
        val panel = PanelCoordenadas()
        // Destructuring takes the first five text fields in component order, so the panel must
        // keep the order latitude, longitude, easting, northing, zone.
        val (lat, lon, este, norte, zona) = todos(panel).filterIsInstance<JTextField>()
        fun pulsar(texto: String) = todos(panel).filterIsInstance<Boton>().first { it.text == Idiomas.t(texto) }.doClick()
        fun resultado() = todos(panel).filterIsInstance<Etiqueta>().map { it.text.orEmpty() }.first { it.startsWith("<html>") }
        fun numero(c: JTextField) = c.text.replace(',', '.').toDouble()

        // The latitude is typed with a comma and the longitude with a dot, so both decimal
        // separators must be accepted. numero reads the results the same way.
        lat.text = "14,1"; lon.text = "-87.2"
        pulsar("Convertir a UTM")
        assertEquals(478411.18, numero(este), 0.01)
        assertEquals(1558795.04, numero(norte), 0.01)
        assertEquals("16", zona.text)
        // 14,1° son 14° 6' justos: el redondeo no deja 5' 60".
        assertTrue(Regex("14°06'00[.,]00\"N").containsMatchIn(resultado()), resultado())

        lat.text = ""; lon.text = ""
        pulsar("Convertir a geografica")
        assertEquals(14.1, numero(lat), 1e-6)
        assertEquals(-87.2, numero(lon), 1e-6)
        assertTrue(Regex("87°12'00[.,]00\"O").containsMatchIn(resultado()), resultado())
    }
}
