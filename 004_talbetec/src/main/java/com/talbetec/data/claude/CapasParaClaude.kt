/*
 * Groups GeoFeature items into layers by groupingId and renders layers and their elements as
 * compact text tables through TablaCompacta. The geometry type is read from each feature's GeoJSON
 * text, and element fields come from EntidadExportable without photo_path. Field columns are the
 * union of field names across the listed elements.
 */
package com.talbetec.data.claude

import com.talbetec.data.GeoFeature
import com.talbetec.data.exportacion.EntidadExportable
import org.json.JSONObject

/**
 * Las capas del proyecto vistas para Claude. Los campos y los puntos de cada
 * elemento salen de EntidadExportable.
 */
object CapasParaClaude {

    /** Una capa: todos los elementos que comparten groupingId. */
    data class Capa(
        val id: String,
        val nombre: String,
        val geometria: String,   // Point | LineString | Polygon
        val elementos: List<GeoFeature>
    )

    /**
     * groupBy only yields non-empty groups, so first() cannot throw; name and geometry come from
     * that first element, and layers are sorted by name ignoring case.
     */
    fun capas(features: List<GeoFeature>): List<Capa> =
        features.groupBy { it.groupingId }
            .map { (id, elems) ->
                val primero = elems.first()
                Capa(id, primero.groupingName, geometriaDe(primero), elems)
            }
            .sortedBy { it.nombre.lowercase() }

    /**
     * Both unparseable JSON and a missing "type" key end up as an empty string.
     */
    fun geometriaDe(f: GeoFeature): String =
        runCatching { JSONObject(f.geometryJson).optString("type") }.getOrNull() ?: ""

    /**
     * Unknown types, including the empty string from geometriaDe, fall back to the lowercased
     * input.
     */
    fun geometriaLegible(tipo: String): String = when (tipo) {
        "Point" -> "punto"
        "LineString" -> "línea"
        "Polygon" -> "polígono"
        else -> tipo.lowercase()
    }

    fun buscar(features: List<GeoFeature>, texto: String): Capa? {
        val todas = capas(features)
        // With no layers or blank text, no match is attempted; otherwise Referencias.intentar
        // resolves the text against layer id or name.
        if (todas.isEmpty() || texto.isBlank()) return null
        return Referencias.intentar(texto, todas, { it.id }, { it.nombre }, "capa")
    }

    /** Campos de un elemento, sin la ruta de la foto. */
    fun campos(f: GeoFeature): Map<String, String> =
        EntidadExportable.camposDe(f).filterKeys { it != "photo_path" }

    // ── Tablas ───────────────────────────────────────────────────────────────

    fun tablaDeCapas(capas: List<Capa>): String {
        val columnas = listOf("ref", "capa", "tipo", "elementos", "área ha", "long km", "campos")
        val filas = capas.map { c ->
            val area = c.elementos.mapNotNull { it.areaHa }.sum()
            val largo = c.elementos.mapNotNull { it.longitudKm }.sum()
            // Null sizes are skipped in the sums, and a total of 0 (for example a layer of points)
            // gives a null cell rather than "0".
            listOf(
                Referencias.corta(c.id),
                c.nombre,
                geometriaLegible(c.geometria),
                c.elementos.size,
                if (area > 0) TablaCompacta.numero(area, 4) else null,
                if (largo > 0) TablaCompacta.numero(largo, 4) else null,
                c.elementos.flatMap { campos(it).keys }.distinct().joinToString(",")
            )
        }
        return TablaCompacta.tabla(columnas, filas, setOf("ref", "capa"))
    }

    fun tablaDeElementos(elementos: List<GeoFeature>, conGeometria: Boolean): String {
        // Names keep first-seen order; an element lacking a field gets a null cell from cs[it].
        val nombresDeCampos = elementos.flatMap { campos(it).keys }.distinct()
        val columnas = buildList {
            add("ref"); add("nombre"); add("descripción")
            add("área ha"); add("long km")
            addAll(nombresDeCampos)
            if (conGeometria) add("vértices lat lon")
        }
        val filas = elementos.map { f ->
            val cs = campos(f)
            listOf(
                Referencias.corta(f.id), f.nombre,
                // Las descripciones automáticas no aportan nada: se omiten.
                f.descripcion.takeIf { it != "Agregado con Claude" && it != "Dibujado en mapa pantalla completa" },
                f.areaHa?.let { TablaCompacta.numero(it, 4) },
                f.longitudKm?.let { TablaCompacta.numero(it, 4) }
            ) + nombresDeCampos.map { cs[it] } +
                if (conGeometria) listOf(
                    EntidadExportable.de(f)?.puntos?.let { pts ->
                        // Un polígono repite el punto de cierre al final: se quita.
                        val sinCierre = if (geometriaDe(f) == "Polygon" && pts.size > 1 &&
                                pts.first() == pts.last()) pts.dropLast(1) else pts
                        // A closed square stored as 5 points prints 4 "lat lon" pairs at 7
                        // decimals, joined by "; ". If EntidadExportable.de returns null, the cell
                        // is null.
                        sinCierre.joinToString("; ") {
                            "${TablaCompacta.numero(it.lat, 7)} ${TablaCompacta.numero(it.lon, 7)}"
                        }
                    }
                ) else emptyList()
        }
        return TablaCompacta.tabla(columnas, filas, setOf("ref", "nombre"))
    }
}
