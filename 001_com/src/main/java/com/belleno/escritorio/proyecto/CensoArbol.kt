/*
 * Holds one tree record from a forest census and converts it to and from JSON. toJson writes the
 * optional measurements only when they are set, and writes coordinates only when coordenadaValida
 * accepts them. fromJson fills a blank id with a new random UUID and a blank rodalId with the
 * caller's default. It also drops any coordinate pair that fails the same check, so a parsed
 * record never keeps an invalid position.
 */
package com.belleno.escritorio.proyecto

import java.util.UUID
import org.json.JSONObject

data class CensoArbol(
    val id: String = UUID.randomUUID().toString(),
    val rodalId: String,
    val numero: Int,
    val especie: String = "",
    val dapCm: Double = 0.0,
    val alturaM: Double? = null,
    val clase: Int? = null,
    val defectoPct: Double? = null,
    val observacion: String = "",
    val lat: Double? = null,     // WGS84
    val lon: Double? = null,     // WGS84
) {
    /**
     * True only when both values are present and valid; for example, lat 0.0 with lon 0.0 gives
     * false.
     */
    val tieneCoordenadas: Boolean get() = lat != null && lon != null && coordenadaValida(lat, lon)

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("rodalId", rodalId)
        put("numero", numero)
        put("especie", especie)
        put("dapCm", dapCm)
        // Null optional fields are left out rather than written as JSON null.
        alturaM?.let { put("alturaM", it) }
        clase?.let { put("clase", it) }
        defectoPct?.let { put("defectoPct", it) }
        put("observacion", observacion)
        if (tieneCoordenadas) {
            put("lat", lat)
            put("lon", lon)
        }
    }

    companion object {
        fun fromJson(j: JSONObject, rodalPorDefecto: String): CensoArbol {
            val arbol = CensoArbol(
                id = j.optString("id").ifBlank { UUID.randomUUID().toString() },
                rodalId = j.optString("rodalId").ifBlank { rodalPorDefecto },
                numero = j.optInt("numero"),
                especie = j.optString("especie"),
                dapCm = j.optDouble("dapCm", 0.0),
                alturaM = if (j.has("alturaM")) j.optDouble("alturaM").takeIf { it.isFinite() } else null,
                clase = if (j.has("clase")) j.optInt("clase") else null,
                defectoPct = if (j.has("defectoPct")) j.optDouble("defectoPct").takeIf { it.isFinite() } else null,
                observacion = j.optString("observacion"),
                lat = if (j.has("lat")) j.optDouble("lat").takeIf { it.isFinite() } else null,
                lon = if (j.has("lon")) j.optDouble("lon").takeIf { it.isFinite() } else null,
            )
            // Clears both coordinates when either is missing or invalid, so a lone latitude is
            // never kept.
            return if (arbol.tieneCoordenadas) arbol else arbol.copy(lat = null, lon = null)
        }

        /**
         * Coordenada finita, dentro del rango de latitud/longitud y distinta de (0,0).
         */
        fun coordenadaValida(lat: Double, lon: Double): Boolean =
            lat.isFinite() && lon.isFinite() &&
                lat in -90.0..90.0 && lon in -180.0..180.0 &&
                !(kotlin.math.abs(lat) < 1e-9 && kotlin.math.abs(lon) < 1e-9)
    }
}
