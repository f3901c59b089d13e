package com.talbetec.data.exportacion

import com.talbetec.data.EsquemaDeCapa
import com.talbetec.data.GeoFeature
import com.talbetec.data.GeoPoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Una entidad espacial **normalizada** para ser exportada. Transforma los
 * atributos que vienen en JSON (coordenadas, atributos, color…) en una
 * forma limpia y uniforme que los exportadores consumen.
 *
 * `anillos` cubre los tres casos geométricos:
 *  - Point:      [[ (lat,lon) ]]                  (un anillo con un punto)
 *  - LineString: [[ (lat,lon), ... ]]
 *  - Polygon:    [[ exterior, hueco1, hueco2 ]]
 */
data class EntidadExportable(
    val capa: String,
    val nombre: String,
    val descripcion: String,
    val tipo: String,                 // "Point", "LineString", "Polygon"
    val anillos: List<List<GeoPoint>>,
    val campos: Map<String, String>,  // atributos legibles, sin claves internas
    val colorHex: String,
    val areaHa: Double?,
    val longitudKm: Double?
) {
    /** Primer anillo (exterior), o lista vacía si no hay anillos. */
    val puntos: List<GeoPoint> get() = anillos.firstOrNull().orEmpty()

    companion object {

        /**
         * Normaliza un [GeoFeature] a [EntidadExportable]. Devuelve `null` si la
         * geometría no es válida (JSON corrupto, tipo no soportado o sin puntos
         * suficientes).
         */
        fun de(f: GeoFeature): EntidadExportable? {
            val geo = runCatching { JSONObject(f.geometryJson) }.getOrNull() ?: return null
            val tipo = geo.optString("type")

            // Any missing "coordinates", a non-array element or a position with fewer than two
            // numbers throws here; runCatching turns that into a null entity. An unsupported type
            // also yields null and returns.
            val anillos = runCatching {
                when (tipo) {
                    "Point" -> listOf(listOf(dePunto(geo.getJSONArray("coordinates"))))
                    "LineString" -> listOf(deLista(geo.getJSONArray("coordinates")))
                    "Polygon" -> {
                        val coords = geo.getJSONArray("coordinates")
                        (0 until coords.length()).map { i ->
                            val anillo = deLista(coords.getJSONArray(i))
                            // Cierre explícito del anillo.
                            if (anillo.size > 1 && anillo.first() != anillo.last()) anillo + anillo.first()
                            else anillo
                        }
                    }
                    else -> null
                }
            }.getOrNull() ?: return null

            // Only the first ring is checked. The polygon minimum of 4 counts the closing point,
            // so a triangle given as 3 distinct points passes once it is closed above. Holes are
            // never size-checked.
            val minimo = when (tipo) { "Point" -> 1; "LineString" -> 2; else -> 4 }
            if (anillos.isEmpty() || anillos.first().size < minimo) return null

            return EntidadExportable(
                capa = f.groupingName,
                nombre = f.nombre.ifBlank { f.tipo },
                descripcion = f.descripcion,
                tipo = tipo,
                anillos = anillos,
                campos = camposDe(f),
                colorHex = f.colorHex,
                areaHa = f.areaHa,
                longitudKm = f.longitudKm
            )
        }

        /**
         * Atributos legibles de un [GeoFeature]: descarta campos internos
         * (prefijo `_`), anidados (objetos/arrays) y, en entidades dibujadas,
         * las claves de dibujo.
         */
        fun camposDe(f: GeoFeature): Map<String, String> {
            // Corrupt attributes drop only the fields, not the entity.
            val attrs = runCatching { JSONObject(f.attributesJson) }.getOrNull() ?: return emptyMap()
            val dibujada = f.tipo in EsquemaDeCapa.TIPOS_DIBUJADOS
            // LinkedHashMap keeps the order in which keys() yields them.
            val salida = LinkedHashMap<String, String>()
            val claves = attrs.keys()
            while (claves.hasNext()) {
                val k = claves.next()
                if (k.startsWith("_")) continue
                if (dibujada && k in EsquemaDeCapa.CLAVES_DE_DIBUJO) continue
                val v = attrs.opt(k)
                if (v is JSONObject || v is JSONArray) continue
                // A JSON null becomes an empty string. Numbers and booleans are kept as their
                // toString text.
                salida[k] = if (v == null || v == JSONObject.NULL) "" else v.toString()
            }
            return salida
        }

        // GeoJSON es [longitud, latitud] → GeoPoint(lat, lon).
        private fun dePunto(a: JSONArray): GeoPoint = GeoPoint(a.getDouble(1), a.getDouble(0))

        // Each element must itself be an array, otherwise this throws into the caller's
        // runCatching.
        private fun deLista(a: JSONArray): List<GeoPoint> = (0 until a.length()).map { dePunto(a.getJSONArray(it)) }
    }
}
