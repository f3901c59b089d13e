/*
 * Stores the census header's five text fields and round-trips them through org.json, writing all
 * five keys and reading each with optString so that absent keys become empty strings.
 */
package com.belleno.escritorio.proyecto

import org.json.JSONObject

/** Cabecera del censo (datos de la toma de campo). */
data class CensoCabecera(
    val sitio: String = "",
    val municipio: String = "",
    val fecha: String = "",
    val tecnico: String = "",
    val notas: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("sitio", sitio); put("municipio", municipio); put("fecha", fecha)
        put("tecnico", tecnico); put("notas", notas)
    }
    companion object {
        /**
         * A null object yields the all-empty default header, so callers can pass a header that may
         * be missing without checking it first.
         */
        fun fromJson(j: JSONObject?): CensoCabecera =
            if (j == null) CensoCabecera()
            else CensoCabecera(
                sitio = j.optString("sitio"),
                municipio = j.optString("municipio"),
                fecha = j.optString("fecha"),
                tecnico = j.optString("tecnico"),
                notas = j.optString("notas"),
            )
    }
}
