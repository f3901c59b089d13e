package com.talbetec.data

import java.util.UUID

import org.json.JSONObject

/**
 * Árbol tipo (especie, DAP, altura y edad) identificado por un `id` UUID,
 * serializable a y desde JSON.
 */
data class ArbolTipo(
    val id: String = UUID.randomUUID().toString(),
    val especie: String = "POO",
    val dap: Double = 0.0,
    val altura: Double = 0.0,
    val edad: Double = 0.0,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("especie", especie)
        put("dap", dap)
        put("altura", altura)
        put("edad", edad)
    }

    companion object {
        /**
         * Missing keys take the constructor defaults, so a JSON without "id" gets a fresh UUID on
         * every read and yields different ids each time.
         */
        fun fromJson(o: JSONObject): ArbolTipo = ArbolTipo(
            id = o.optString("id", UUID.randomUUID().toString()),
            especie = o.optString("especie", "POO"),
            dap = o.optDouble("dap", 0.0),
            altura = o.optDouble("altura", 0.0),
            edad = o.optDouble("edad", 0.0),
        )
    }
}
