package com.talbetec.data.exportacion

import com.talbetec.data.GeoPoint

/**
 * Generación del GPX plano a partir de entidades exportables.
 *
 * El formato combina:
 *  - Atributos lat/lon de 8 decimales.
 *  - `<desc>` con la serialización del map de campos como `k: v; k: v`.
 */
internal object EscritorGpx {

    /**
     * Genera el GPX completo (fichero .gpx) a partir de un conjunto de
     * entidades exportables. Los puntos van como `<wpt>` con el nombre, `<desc>`
     * de campos y `<type>` con la capa; las líneas y polígonos van como `<trk>`
     * con un `<trkseg>` por anillo. GPX no admite rellenos de área en su
     * estándar: un polígono se vuelca como traza, conservando su atributo
     * tabular pero no su área.
     */
    fun escribir(entidades: List<EntidadExportable>, titulo: String): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"Arbolado\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        sb.append("  <metadata><name>").append(xml(titulo)).append("</name></metadata>\n")
        // GPX 1.1 requires every wpt before any trk, so points go in a first pass and the rest in
        // a second. A point entity needs at least one point, since first() throws otherwise.
        entidades.filter { it.tipo == "Point" }.forEach { e ->
            escribirPt(sb, "wpt", e.puntos.first(), "  ").append('>')
            sb.append("<name>").append(xml(e.nombre)).append("</name>")
            // No desc element is written when no field has a value. The name, desc, type order is
            // the child order the GPX schema fixes.
            escribirDesc(e).takeIf { it.isNotEmpty() }
                ?.let { sb.append("<desc>").append(xml(it)).append("</desc>") }
            sb.append("<type>").append(xml(e.capa)).append("</type></wpt>\n")
        }
        entidades.filter { it.tipo != "Point" }.forEach { e ->
            sb.append("  <trk><name>").append(xml(e.nombre)).append("</name>")
            escribirDesc(e).takeIf { it.isNotEmpty() }
                ?.let { sb.append("<desc>").append(xml(it)).append("</desc>") }
            sb.append("<type>").append(xml(e.capa)).append("</type>\n")
            // Each ring becomes its own trkseg, with its points written in stored order.
            e.anillos.forEach { anillo ->
                sb.append("    <trkseg>\n")
                anillo.forEach { p ->
                    escribirPt(sb, "trkpt", p, "      ").append("/>\n")
                }
                sb.append("    </trkseg>\n")
            }
            sb.append("  </trk>\n")
        }
        sb.append("</gpx>\n")
        return sb.toString()
    }

    /**
     * Serializa los campos tabulares no vacíos como `clave: valor; clave: valor`.
     * No codifica el escape: el `<desc>` se pasa después por `xml(...)`.
     */
    private fun escribirDesc(e: EntidadExportable): String =
        e.campos.filterValues { it.isNotBlank() }.entries
            .joinToString("; ") { "${it.key}: ${it.value}" }

    /**
     * Emite `<{etiqueta} lat=".." lon=".."` (sin cerrar la etiqueta) para que el
     * llamador decida si cierra con `>` o `/>`.
     */
    private fun escribirPt(sb: StringBuilder, etiqueta: String, p: GeoPoint, sangria: String): StringBuilder =
        sb.append(sangria).append('<').append(etiqueta)
            .append(" lat=\"").append(f(8, p.lat))
            .append("\" lon=\"").append(f(8, p.lon)).append('"')
}
