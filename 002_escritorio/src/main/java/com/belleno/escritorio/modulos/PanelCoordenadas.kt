/*
 * Converts points both ways between WGS84 latitude/longitude and UTM in a single GridBag form. The
 * form is built row by row with one shared constraints object and a running row counter. Each
 * button parses its own fields and validates them. It then calls the geodesy functions and writes
 * the answer into the fields of the other half plus the shared result label. So one conversion
 * leaves the other half ready to convert back.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Casilla
import com.belleno.escritorio.ui.Etiqueta
import com.talbetec.data.GeoPoint
import com.talbetec.data.formatUtmFull
import com.talbetec.data.toDms
import com.talbetec.data.utmToWgs84
import com.talbetec.data.wgs84ToUtm

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JTextField

/** Conversor entre coordenadas geograficas y UTM. */
class PanelCoordenadas : JPanel(BorderLayout()) {

    private val lat = campo(12)
    private val lon = campo(12)
    private val este = campo(12)
    private val norte = campo(12)
    private val zona = campo(4)
    private val hemisferioNorte = Casilla("Hemisferio norte", true)
    private val resultado = etiquetaResultado()

    init {
        val rejilla = JPanel(GridBagLayout()).apply {
            border = BorderFactory.createEmptyBorder(20, 20, 20, 20)
        }
        // One constraints object is reused for every cell. Each add must set gridx and gridy, and
        // gridwidth must go back to 1 after a full-width row, or later cells would span three
        // columns.
        val c = GridBagConstraints().apply {
            insets = Insets(6, 6, 6, 6)
            anchor = GridBagConstraints.WEST
        }
        // Next free row. Every helper and direct add advances it after placing its cells.
        var fila = 0

        fun titulo(texto: String) {
            rejilla.add(Etiqueta(texto).apply {
                font = font.deriveFont(Font.BOLD, 15f)
            }, c.apply { gridx = 0; gridy = fila; gridwidth = 3 })
            c.gridwidth = 1
            fila++
        }

        fun linea(texto: String, a: Component, b: Component? = null) {
            c.gridx = 0; c.gridy = fila
            rejilla.add(Etiqueta(texto), c)
            c.gridx = 1; rejilla.add(a, c)
            // The optional third column holds the hemisphere checkbox on the zone row.
            if (b != null) { c.gridx = 2; rejilla.add(b, c) }
            fila++
        }

        titulo("De geografica a UTM")
        linea("Latitud:", lat)
        linea("Longitud:", lon)
        val aUtm = Boton("Convertir a UTM")
        aUtm.addActionListener { geograficaAUtm() }
        rejilla.add(aUtm, c.apply { gridx = 1; gridy = fila }); fila++

        rejilla.add(Etiqueta(" "), c.apply { gridx = 0; gridy = fila; gridwidth = 3 })
        // The row above is a blank spacer spanning all three columns.
        c.gridwidth = 1; fila++

        titulo("De UTM a geografica")
        linea("Este (X):", este)
        linea("Norte (Y):", norte)
        linea("Zona:", zona, hemisferioNorte)
        val aGeo = Boton("Convertir a geografica")
        aGeo.addActionListener { utmAGeografica() }
        rejilla.add(aGeo, c.apply { gridx = 1; gridy = fila }); fila++

        rejilla.add(resultado, c.apply { gridx = 0; gridy = fila; gridwidth = 3 })

        // NORTH keeps the grid at its preferred height instead of stretching it.
        add(rejilla, BorderLayout.NORTH)

        val nota = Etiqueta(
            "<html><i>Elipsoide WGS84 con la misma geodesia que usa la aplicacion de " +
                "campo, la que da areas y distancias iguales a las de un SIG.</i></html>"
        ).apply { border = BorderFactory.createEmptyBorder(0, 26, 20, 20) }
        add(nota, BorderLayout.CENTER)
    }

    private fun geograficaAUtm() {
        // Accepts a decimal comma, so "40,4168" parses as 40.4168. This also lets values written
        // by format under a comma locale be read back.
        val la = lat.text.trim().replace(',', '.').toDoubleOrNull()
        val lo = lon.text.trim().replace(',', '.').toDoubleOrNull()
        // Missing or out-of-range input only shows this message. The UTM fields keep their
        // previous contents.
        if (la == null || lo == null || la < -90.0 || la > 90.0 || lo < -180.0 || lo > 180.0) {
            resultado.text = "Latitud entre -90 y 90, longitud entre -180 y 180."
            return
        }
        val punto = GeoPoint(la, lo)
        val utm = wgs84ToUtm(punto)
        // Two decimals for easting and northing. format uses the default locale, so the decimal
        // separator may be a comma.
        este.text = "%.2f".format(utm.easting)
        norte.text = "%.2f".format(utm.northing)
        zona.text = utm.zone.toString()
        // Latitude 0 counts as the northern hemisphere.
        hemisferioNorte.isSelected = la >= 0.0
        val dms = "${toDms(la, true)}   ${toDms(lo, false)}"
        resultado.text = "<html>${formatUtmFull(punto)}<br>$dms</html>"
    }

    private fun utmAGeografica() {
        val x = este.text.trim().replace(',', '.').toDoubleOrNull()
        val y = norte.text.trim().replace(',', '.').toDoubleOrNull()
        // The zone takes no comma replacement, so "30.0" or "30,0" fails and only whole numbers
        // pass.
        val z = zona.text.trim().toIntOrNull()
        // Only the zone is range-checked. Easting and northing just need to parse.
        if (x == null || y == null || z == null || z !in 1..60) {
            resultado.text = "Revisa este, norte y una zona entre 1 y 60."
            return
        }
        // The hemisphere comes from the checkbox, which a prior geographic conversion may have
        // set.
        val punto = utmToWgs84(x, y, z, hemisferioNorte.isSelected)
        // Six decimals for latitude and longitude, which read back through the same comma
        // handling.
        lat.text = "%.6f".format(punto.lat)
        lon.text = "%.6f".format(punto.lon)
        resultado.text = "<html>" + "%.6f, %.6f".format(punto.lat, punto.lon) + "<br>" +
            "${toDms(punto.lat, true)}   ${toDms(punto.lon, false)}</html>"
    }
}
