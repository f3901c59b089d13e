/*
 * Holds one tree measured in a field census and converts it to and from an org.json object. toJson
 * writes every field but leaves out the optional height, class and defect keys when they are null.
 * fromJson reads those keys back, gives a blank id a new random UUID and gives a blank rodalId the
 * caller's default plot, so incomplete records still load.
 */
package com.belleno.escritorio.proyecto

import org.json.JSONObject
import java.util.UUID

/** Árbol medido en un censo de campo, ligado a un rodal. */
data class CensoArbol(
    val id: String = UUID.randomUUID().toString(),
    val rodalId: String,
    val numero: Int,
    val especie: String = "",
    val dapCm: Double = 0.0,
    val alturaM: Double? = null,   // opcional
    val clase: Int? = null,        // opcional
    val defectoPct: Double? = null,
    val observacion: String = "",
) {
    /**
     * Null optionals are left out instead of being written as JSON null, so fromJson's has()
     * checks turn them back into null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("rodalId", rodalId)
        put("numero", numero)
        put("especie", especie)
        put("dapCm", dapCm)
        alturaM?.let { put("alturaM", it) }
        clase?.let { put("clase", it) }
        defectoPct?.let { put("defectoPct", it) }
        put("observacion", observacion)
    }

    companion object {
        /**
         * A missing numero reads as 0 and a missing dapCm as 0.0. A non-numeric height or defect
         * makes optDouble return NaN, which takeIf turns into null. A clase that is present but
         * not numeric reads as 0.
         */
        fun fromJson(j: JSONObject, rodalPorDefecto: String) = CensoArbol(
            id = j.optString("id").ifBlank { UUID.randomUUID().toString() },
            rodalId = j.optString("rodalId").ifBlank { rodalPorDefecto },
            numero = j.optInt("numero"),
            especie = j.optString("especie"),
            dapCm = j.optDouble("dapCm", 0.0),
            alturaM = if (j.has("alturaM")) j.optDouble("alturaM").takeIf { !it.isInfinite() && !it.isNaN() } else null,
            clase = if (j.has("clase")) j.optInt("clase") else null,
            defectoPct = if (j.has("defectoPct")) j.optDouble("defectoPct").takeIf { !it.isInfinite() && !it.isNaN() } else null,
            observacion = j.optString("observacion"),
        )
    }
}
