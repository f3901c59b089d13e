/*
 * Stores a taper study with its name, note, creation and update times in epoch milliseconds, and
 * its AhusamientoProjectData. toJson and fromJson map these fields to a JSONObject and hand the
 * datos part to AhusamientoJson.
 */
package com.belleno.escritorio.proyecto

import com.talbetec.calc.ArbolSeccionado
import com.talbetec.data.AhusamientoJson
import com.talbetec.data.AhusamientoProjectData
import java.util.UUID
import org.json.JSONObject

/**
 * Estudio de ahusamiento persistido en el proyecto.
 */
data class EstudioAhusamiento(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    val nota: String = "",
    val creadoMillis: Long = System.currentTimeMillis(),
    val actualizadoMillis: Long = System.currentTimeMillis(),
    val datos: AhusamientoProjectData = AhusamientoProjectData()
) {
    /**
     * Reads through to datos on every access, so a copy made with different datos shows that
     * copy's trees.
     */
    val arboles: List<ArbolSeccionado> get() = datos.arboles

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("nombre", nombre)
        put("nota", nota)
        put("creadoMillis", creadoMillis)
        put("actualizadoMillis", actualizadoMillis)
        put("datos", AhusamientoJson.raiz(datos))
    }

    companion object {
        /**
         * Fields that are absent fall back to defaults: a blank id gets a new UUID, a blank name
         * becomes "Estudio sin nombre", missing timestamps take the current time, and missing
         * datos gives a default AhusamientoProjectData().
         */
        fun fromJson(o: JSONObject): EstudioAhusamiento = EstudioAhusamiento(
            id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
            nombre = o.optString("nombre").ifBlank { "Estudio sin nombre" },
            nota = o.optString("nota"),
            creadoMillis = o.optLong("creadoMillis", System.currentTimeMillis()),
            actualizadoMillis = o.optLong("actualizadoMillis", System.currentTimeMillis()),
            datos = o.optJSONObject("datos")?.let { AhusamientoJson.desdeRaiz(it) }
                ?: AhusamientoProjectData()
        )
    }
}
