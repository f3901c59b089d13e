package com.belleno.escritorio.proyecto

import java.util.UUID

import org.json.JSONObject

/**
 * Un censo: un conjunto completo de tallys medidos en un rodal concreto, con
 * su área y (si se dibujó) su límite geográfico.
 */
data class CensoRodal(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    /** Área del rodal en hectáreas; 0.0 cuando todavía no se la conocen. */
    val areaHa: Double = 0.0,
    val notas: String = "",
    /**
     * El límite dibujado en el mapa (ver [LimiteDeUnidad]). Cadena vacía =
     * todavía no hay polígono.
     */
    val limite: String = "",
    val limiteOrigen: String = "",
) {
    val tieneLimite: Boolean get() = limite.isNotBlank()

    /**
     * The boundary is written only when there is a polygon, and as a nested object. limite must
     * then hold JSON object text, or the JSONObject constructor throws.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("nombre", nombre)
        put("areaHa", areaHa)
        put("notas", notas)
        if (tieneLimite) {
            // Se guarda como OBJETO, no como string escapado.
            put("limite", JSONObject(limite))
            put("limiteOrigen", limiteOrigen)
        }
    }

    companion object {
        fun fromJson(j: JSONObject): CensoRodal {
            val limite = LimiteDeUnidad.limpio(j.optJSONObject("limite"))
            // A blank or missing id gets a fresh UUID, so it differs on every read. A missing,
            // non-finite, zero or negative area becomes 0.0, the "unknown" value. The origin is
            // kept only if a boundary survived.
            return CensoRodal(
                id = j.optString("id").ifBlank { UUID.randomUUID().toString() },
                nombre = j.optString("nombre"),
                areaHa = j.optDouble("areaHa", 0.0)
                    .takeIf { it.isFinite() && it > 0.0 } ?: 0.0,
                notas = j.optString("notas"),
                limite = limite,
                // Sin polígono no hay origen; no arrastrar uno colgado.
                limiteOrigen = if (limite.isBlank()) "" else j.optString("limiteOrigen"),
            )
        }
    }
}
