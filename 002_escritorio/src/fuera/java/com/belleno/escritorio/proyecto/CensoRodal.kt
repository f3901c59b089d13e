/*
 * Holds one stand's name, area in hectares and notes, and converts it to and from a JSONObject
 * that uses the same four keys.
 */
package com.belleno.escritorio.proyecto

import java.util.UUID
import org.json.JSONObject

/**
 * Un rodal dentro del proyecto.
 */
data class CensoRodal(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    val areaHa: Double = 0.0,
    val notas: String = ""
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("nombre", nombre)
        put("areaHa", areaHa)
        put("notas", notas)
    }

    companion object {
        /**
         * A missing or blank id gets a new random UUID, and an area that is not finite or not
         * above zero becomes 0.0, so -3.5 reads back as 0.0.
         */
        fun fromJson(j: JSONObject): CensoRodal {
            return CensoRodal(
                id = j.optString("id").ifBlank { UUID.randomUUID().toString() },
                nombre = j.optString("nombre"),
                areaHa = j.optDouble("areaHa", 0.0).let { d ->
                    if (d.isFinite() && d > 0) d else 0.0
                },
                notas = j.optString("notas")
            )
        }
    }
}
