package com.talbetec.data

import org.json.JSONObject

/**
 * Ficha operativa de un rodal.
 *
 * Todos los campos (excepto [nombre]) son opcionales.
 */
data class DatosRodal(
    val nombre: String,
    /** Estrato o categoría del rodal (ej: "Estrato A", "Renoval", "PMN"). Libre. */
    var estrato: String = "",
    /** Sector o bloque de manejo (ej: "Sector Norte"). Libre. */
    var sector: String = "",
    /** Compartimiento (ej: "Comp. 12"). Libre. */
    var compartimiento: String = "",
    /** Superficie total del rodal [ha]. 0 = no se declara. */
    var supTotalHa: Double = 0.0,
    /** Superficie que se va a intervenir [ha]. 0 = no se declara. */
    var supIntervenirHa: Double = 0.0,
    /** Nombre del sitio/zona de monitoreo (ej: "SG01", "Sitio 3"). */
    var sitio: String = "",
) {
    /** Superficie que cuenta: la intervenida si está declarada, si no la total. */
    fun superficieQueCuenta(): Double =
        if (supIntervenirHa > 0.0) supIntervenirHa else supTotalHa

    /**
     * Writes every field, even when empty, under the same keys fromJson reads.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("nombre", nombre)
        put("estrato", estrato)
        put("sector", sector)
        put("compartimiento", compartimiento)
        // JSONObject.put rejects NaN or infinite doubles with JSONException.
        put("supTotalHa", supTotalHa)
        put("supIntervenirHa", supIntervenirHa)
        put("sitio", sitio)
    }

    companion object {
        /**
         * Missing keys fall back to defaults, text is trimmed, and negative areas become 0,
         * meaning "not declared". The name can end up empty.
         */
        fun fromJson(o: JSONObject): DatosRodal = DatosRodal(
            nombre = o.optString("nombre", "").trim(),
            estrato = o.optString("estrato", "").trim(),
            sector = o.optString("sector", "").trim(),
            compartimiento = o.optString("compartimiento", "").trim(),
            supTotalHa = o.optDouble("supTotalHa", 0.0).coerceAtLeast(0.0),
            supIntervenirHa = o.optDouble("supIntervenirHa", 0.0).coerceAtLeast(0.0),
            sitio = o.optString("sitio", "").trim(),
        )
    }
}
