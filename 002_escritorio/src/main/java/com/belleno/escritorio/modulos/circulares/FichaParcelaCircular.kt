/*
 * Shows a form for editing the header of one circular plot record (its number, stratum and notes)
 * and its center, and returns an edited copy of the base record, or null. The center can be typed
 * as latitude and longitude or as UTM zone, hemisphere, easting and northing. Listeners on each
 * field call desdeGeografica or desdeUtm, which convert one system into the other and then refresh
 * the read-only summary through contarCentro. A one-element BooleanArray, shared by all the
 * listeners, stops the echo events that fire when one handler writes into the other system's
 * fields. Validation runs only in the accept callback, and the result is built with base.copy only
 * when every check passes.
 */
package com.belleno.escritorio.modulos.circulares

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.decimal
import com.talbetec.data.GeoPoint
import com.talbetec.data.formatUtmFull
import com.talbetec.data.utmToWgs84
import com.talbetec.data.wgs84ToUtm
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord
import com.talbetec.data.circularmulti.CircularPlotCenter

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField

/**
 * Ficha de la parcela: los datos de la cabecera de la boleta y el centro.
 *
 * El centro se anota en geografica o en UTM: al escribir en un sistema se rellena el otro.
 */
object FichaParcelaCircular {

    /**
     * @param base  El registro de partida: conserva su identificador y sus arboles.
     * @return        El registro ya editado, o null si se cancelo. Los arboles vuelven intactos.
     */
    fun abrir(
        padre: Component?,
        inv: CircularMultiPlotInventory,
        base: CircularMultiPlotRecord,
        titulo: String,
        aceptar: String,
        heredado: Boolean = false
    ): CircularMultiPlotRecord? {
        // The fields start from the base record. A null center leaves all six coordinate fields
        // blank.
        val numero = JTextField(base.number.toString())
        val estrato = JTextField(base.stratum)
        val notas = JTextField(base.notes)
        // Latitude and longitude are shown with six decimals and UTM metres with one, the same
        // formats the converters below write back.
        val latitud = JTextField(base.center?.let { "%.6f".format(it.latitude) } ?: "")
        val longitud = JTextField(base.center?.let { "%.6f".format(it.longitude) } ?: "")
        val zona = JTextField(base.center?.utmZone?.toString() ?: "")
        val hemisferio = JComboBox(arrayOf("N", "S")).apply {
            // After uppercasing, any stored hemisphere other than N or S selects N. For example, a
            // stored "s" shows as "S", and a missing center shows "N".
            selectedItem = base.center?.hemisphere?.uppercase()?.takeIf { it == "N" || it == "S" } ?: "N"
        }
        val este = JTextField(base.center?.easting?.let { "%.1f".format(it) } ?: "")
        val norte = JTextField(base.center?.northing?.let { "%.1f".format(it) } ?: "")

        // The converters and the initial call below rewrite this summary on every coordinate edit.
        // The single space is its text only until contarCentro runs a few lines down.
        val resumenCentro = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12.0f)

        // Guardas contra los bucles de los paneles de dos sistemas: se lee un campo y se
        // escribe el otro, y el documentListener de ese otro campo volveria a dispararse.
        val enlazando = BooleanArray(1)

        // Both geographic fields run the same conversion, because it needs the latitude and the
        // longitude together.
        latitud.document.addDocumentListener(alEscribir { desdeGeografica(enlazando, latitud, longitud, zona, hemisferio, este, norte, resumenCentro) })
        longitud.document.addDocumentListener(alEscribir { desdeGeografica(enlazando, latitud, longitud, zona, hemisferio, este, norte, resumenCentro) })
        // Zone, easting, northing and the hemisphere selector all run desdeUtm, because the
        // UTM-to-geographic conversion depends on all four.
        zona.document.addDocumentListener(alEscribir { desdeUtm(enlazando, zona, este, norte, hemisferio, latitud, longitud, resumenCentro) })
        este.document.addDocumentListener(alEscribir { desdeUtm(enlazando, zona, este, norte, hemisferio, latitud, longitud, resumenCentro) })
        norte.document.addDocumentListener(alEscribir { desdeUtm(enlazando, zona, este, norte, hemisferio, latitud, longitud, resumenCentro) })
        hemisferio.addActionListener {
            desdeUtm(enlazando, zona, este, norte, hemisferio, latitud, longitud, resumenCentro)
        }
        // No listener has fired yet, so this call fills the summary for the values loaded from the
        // base record.
        contarCentro(latitud, longitud, resumenCentro)

        val f = Formulario()
        // This note is added before any section title, and only when the caller flags the stratum
        // as inherited.
        if (heredado) {
            f.nota("El estrato viene copiado de la parcela anterior. Cambialo solo si es distinto.")
        }
        f.titulo("Identificacion")
        f.campo("Numero", numero, "Numero de la parcela dentro del inventario. No se puede repetir.")
        f.campo("Estrato", estrato,
            "Nombre del estrato. Si hay dos o mas, el calculo se hace por estrato y despues se pondera por superficie; dejalo vacio si el rodal es homogeneo.")
        f.titulo("Centro de la parcela")
        f.nota("El punto desde el que se replanteo el radio. Escribelo como lo tengas: en geografica o en UTM. Al escribir en uno se rellena el otro solo, asi que no hay que convertir a mano.")
        f.campo("Latitud", latitud, "En grados decimales. Negativa al sur del ecuador.")
        f.campo("Longitud", longitud, "En grados decimales. Negativa al oeste de Greenwich.")
        f.campo("Zona UTM", zona, "De 1 a 60. Honduras cae en la 16.")
        f.campo("Hemisferio", hemisferio, "N o S.")
        f.campo("Este (m)", este, "Coordenada X en metros dentro de la zona.")
        f.campo("Norte (m)", norte, "Coordenada Y en metros.")
        // El resumen va en un panel con su propio color, aparte de los campos.
        val panel = JPanel(BorderLayout()).apply {
            background = Tema.REALCE
            border = Tema.margen(10, 12, 10, 12)
            add(resumenCentro, BorderLayout.CENTER)
        }
        f.bloque(panel, 46)
        f.titulo("Anotaciones")
        f.campo("Observaciones", notas, "Lo que haya que dejar dicho de esta parcela.")
        f.titulo("Tama\u00f1o")
        // Plot size comes from the inventory geometry and is only displayed. No field in this form
        // edits it.
        f.nota(
            "Esta parcela tiene radio %.2f m y mide %.0f m2, como todas las de \"%s\". El tama\u00f1o se cambia en los datos del inventario, nunca parcela a parcela.".format(
                inv.geometry.radiusM, inv.geometry.areaM2, InventariosCirculares.nombreDe(inv)
            )
        )

        // Only the accept callback assigns this, and only when validation passes.
        var salida: CircularMultiPlotRecord? = null
        // The callback returns false after showing a message, so the form stays open for
        // correction. The boolean returned here decides at the end whether salida is handed back.
        val aceptado = VentanaHerramienta.abrir(
            padre = padre,
            titulo = titulo,
            explicacion = "La cabecera de la boleta y el centro. Los arboles se anotan despues, en su propia ventana.",
            contenido = f.conDesplazamiento(),
            ancho = 700,
            alto = 620,
            aceptar = aceptar,
            alAceptar = {
                val n = numero.text.trim().toIntOrNull()
                val repetido = n != null && inv.plots.any { it.number == n && it.id != base.id }

                val lat = decimal(latitud.text)
                val lon = decimal(longitud.text)
                // Se exige el par completo, pero un centro entero en blanco es valido.
                val medioCentro = (lat == null) != (lon == null)
                val fueraDeRango = lat != null && lon != null &&
                    (lat !in -90.0..90.0 || lon !in -180.0..180.0)

                when {
                    // The checks run in this order and the first match wins. For example, number
                    // "0" stops here even if the center is also half filled. The text is trimmed
                    // before toIntOrNull, so " 7 " gives 7, while "7.5" or a blank gives null.
                    n == null || n <= 0 -> {
                        JOptionPane.showMessageDialog(padre,
                            Idiomas.t("El numero de la parcela tiene que ser un entero mayor que cero."))
                        false
                    }
                    // A duplicate is another plot in the inventory with the same number. The plot
                    // being edited is excluded by its id, so keeping its own number passes.
                    repetido -> {
                        JOptionPane.showMessageDialog(padre,
                            "Ya hay otra parcela con el numero ${n} en este inventario." + System.lineSeparator() +
                                System.lineSeparator() +
                                "Dos parcelas con el mismo numero hacen imposible saber a cual pertenece cada arbol cuando se revisa el expediente en papel.",
                            Idiomas.t("Numero repetido"), JOptionPane.WARNING_MESSAGE)
                        false
                    }
                    // For example, latitude 14.1 with a blank longitude leaves exactly one of the
                    // pair null, so this branch fires. Both blank passes and saves no center.
                    medioCentro -> {
                        JOptionPane.showMessageDialog(padre,
                            "El centro esta a medias: hace falta la latitud Y la longitud." + System.lineSeparator() +
                                System.lineSeparator() +
                                "Dejalas las dos vacias si esta parcela no tiene centro tomado.",
                            Idiomas.t("Centro incompleto"), JOptionPane.WARNING_MESSAGE)
                        false
                    }
                    // For example, latitude 95 with longitude -87 fails here. The ranges are
                    // inclusive, so 90 and -180 pass.
                    fueraDeRango -> {
                        JOptionPane.showMessageDialog(padre,
                            Idiomas.t("Esa coordenada no existe: la latitud va de -90 a 90 y la longitud de -180 a 180."),
                            Idiomas.t("Centro invalido"), JOptionPane.WARNING_MESSAGE)
                        false
                    }
                    else -> {
                        // UTM fields count only when a geographic pair exists. UTM typed without a
                        // readable latitude and longitude ends with no center.
                        val centro = if (lat != null && lon != null) {
                            // Lo que falte de la UTM se toma de la conversion de la geografica.
                            val u = com.talbetec.data.wgs84ToUtm(com.talbetec.data.GeoPoint(lat, lon))
                            // UTM values typed in the fields take precedence over the conversion.
                            // The conversion only fills zone, easting or northing when that field
                            // is blank or unreadable, or the zone is outside 1..60. The hemisphere
                            // always comes from the selector.
                            CircularPlotCenter(
                                latitude = lat,
                                longitude = lon,
                                "EPSG:4326",
                                utmZone = zona.text.trim().toIntOrNull()?.takeIf { it in 1..60 } ?: u.zone,
                                hemisphere = (hemisferio.selectedItem as String).uppercase(),
                                easting = decimal(este.text) ?: u.easting,
                                northing = decimal(norte.text) ?: u.northing
                            )
                        } else {
                            // When both coordinates are blank, the record is saved with no center.
                            null
                        }
                        // copy keeps the id and trees of base and replaces only these four
                        // properties. Stratum and notes are trimmed, so whitespace-only text is
                        // saved as empty.
                        salida = base.copy(
                            number = n,
                            stratum = estrato.text.trim(),
                            center = centro,
                            notes = notas.text.trim()
                        )
                        // Accepting is the only path that sets salida. Every false branch above
                        // leaves it null.
                        true
                    }
                }
            }
        )
        // A cancelled window yields null even if salida was assigned. An accepted window yields
        // the record built above.
        return salida.takeIf { aceptado }
    }

    /** Resumen de solo lectura: como la boleta lo va a guardar, y si el centro esta anotado. */
    private fun contarCentro(latitud: JTextField, longitud: JTextField, resumenCentro: JTextArea) {
        // The summary reads only latitude and longitude. UTM edits reach it only through the
        // geographic text that desdeUtm writes.
        val lat = decimal(latitud.text)
        val lon = decimal(longitud.text)
        resumenCentro.text = when {
            // If either value is unreadable, this counts as no center. So a half-filled pair shows
            // this message here, while accepting rejects it.
            lat == null || lon == null -> "Sin centro. La parcela se guarda igual, pero no se podra volver a ella ni llevarla a un plano."
            // Otherwise the summary joins the formatUtmFull text and the pair at six decimals,
            // separated by a middle dot.
            lat !in -90.0..90.0 || lon !in -180.0..180.0 -> "Esa coordenada no existe: la latitud va de -90 a 90 y la longitud de -180 a 180."
            else -> formatUtmFull(GeoPoint(lat, lon)) + "   \u00b7   " + "%.6f, %.6f".format(lat, lon)
        }
    }

    /**
     * Fills zone, hemisphere, easting and northing from latitude and longitude. If the pair is
     * incomplete or out of range, it only refreshes the summary and leaves the UTM fields as they
     * were.
     */
    private fun desdeGeografica(
        enlazando: BooleanArray,
        latitud: JTextField,
        longitud: JTextField,
        zona: JTextField,
        hemisferio: JComboBox<String>,
        este: JTextField,
        norte: JTextField,
        resumenCentro: JTextArea
    ) {
        // Each write below fires this form's own listeners, including desdeUtm, which would
        // otherwise convert the rounded UTM values back into the geographic fields the user is
        // typing in.
        if (enlazando[0]) return
        val lat = decimal(latitud.text)
        val lon = decimal(longitud.text)
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            contarCentro(latitud, longitud, resumenCentro)
            return
        }
        // The flag is set before the first write and cleared after the last, so none of these four
        // updates re-enters a converter.
        enlazando[0] = true
        val u = wgs84ToUtm(GeoPoint(lat, lon))
        zona.text = u.zone.toString()
        // Changing the selection fires the hemisphere action listener, which the flag turns into
        // an immediate return.
        hemisferio.selectedItem = u.hemisphere.uppercase()
        este.text = "%.1f".format(u.easting)
        norte.text = "%.1f".format(u.northing)
        contarCentro(latitud, longitud, resumenCentro)
        enlazando[0] = false
    }

    /**
     * Converts zone, easting, northing and the selected hemisphere into latitude and longitude. A
     * missing or unreadable value, or a zone outside 1..60, only refreshes the summary and leaves
     * the geographic fields untouched.
     */
    private fun desdeUtm(
        enlazando: BooleanArray,
        zona: JTextField,
        este: JTextField,
        norte: JTextField,
        hemisferio: JComboBox<String>,
        latitud: JTextField,
        longitud: JTextField,
        resumenCentro: JTextArea
    ) {
        if (enlazando[0]) return
        // The three reads stop at the first unreadable value. For example, zone "16" with a blank
        // easting stops at the easting check.
        val z = zona.text.trim().toIntOrNull() ?: run { contarCentro(latitud, longitud, resumenCentro); return }
        val e = decimal(este.text) ?: run { contarCentro(latitud, longitud, resumenCentro); return }
        val n = decimal(norte.text) ?: run { contarCentro(latitud, longitud, resumenCentro); return }
        if (z !in 1..60) { contarCentro(latitud, longitud, resumenCentro); return }
        enlazando[0] = true
        // The converter takes a boolean. Only N counts as northern, so S passes false.
        val norteEsHemisferioNorte = (hemisferio.selectedItem as String).uppercase() == "N"
        val p = utmToWgs84(e, n, z, norteEsHemisferioNorte)
        // Writing latitude and longitude fires desdeGeografica for each field, and the flag makes
        // both calls return at once. So the typed UTM values stay exactly as entered.
        latitud.text = "%.6f".format(p.lat)
        longitud.text = "%.6f".format(p.lon)
        contarCentro(latitud, longitud, resumenCentro)
        // Clearing the flag after the summary refresh lets the next edit by the user convert
        // again.
        enlazando[0] = false
    }
}
