package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.render.colorDeHex
import java.awt.Color
import org.json.JSONObject

/**
 * Figura repetida a lo largo de una línea:
 *  - `simbolo`: tipo de figura (por defecto "flecha").
 *  - `tamanoMm`, `intervaloMm` en milímetros de salida.
 *  - `color` opcional; sólo se guarda en JSON si no es nulo.
 */
data class MarcadorDeLinea(
    val simbolo: String = "flecha",
    val tamanoMm: Double = 2.0,
    val intervaloMm: Double = 12.0,
    val color: Color? = null
) {
    /**
     * The JSON keys "tamano" and "intervalo" differ from the property names, and deJson reads
     * those same keys.
     */
    fun aJson(): JSONObject = JSONObject().put("simbolo", simbolo).put("tamano", tamanoMm)
        .put("intervalo", intervaloMm).apply { color?.let { put("color", it.aHex()) } }
    companion object {
        fun deJson(o: JSONObject?): MarcadorDeLinea? = o?.let {
            // A null object gives null. Missing keys fall back to the constructor defaults.
            MarcadorDeLinea(it.optString("simbolo", "flecha"), it.optDouble("tamano", 2.0),
                it.optDouble("intervalo", 12.0), colorDeHex(it.optString("color")))
        }
    }
}
