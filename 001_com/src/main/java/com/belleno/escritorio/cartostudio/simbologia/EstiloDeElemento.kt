package com.belleno.escritorio.cartostudio.simbologia

import java.awt.Color

import org.json.JSONObject

/**
 * Holds one style per geometry kind, and each part defaults on its own.
 */
data class EstiloDeElemento(
    val punto: EstiloDePunto = EstiloDePunto(),
    val linea: EstiloDeLinea = EstiloDeLinea(),
    val poligono: EstiloDePoligono = EstiloDePoligono()
) {
    /** Todas las partes quedan en un mismo color base. Si el punto tiene placa, es el color de la placa el
     *  que sigue al color base. La trama del polígono solo sigue si no tiene fondo propio. */
    fun enColor(c: Color): EstiloDeElemento = copy(
        punto = if (punto.placa != PlacaDePunto.NINGUNA) punto.copy(colorPlaca = c) else punto.copy(color = c),
        linea = linea.copy(color = c),
        poligono = poligono.copy(
            color = c,
            colorTrama = if (poligono.relleno.esTrama && !poligono.fondoBajoLaTrama) c else poligono.colorTrama
        )
    )

    /**
     * Each part serialises itself under the same three keys that deJson reads back.
     */
    fun aJson(): JSONObject = JSONObject().put("punto", punto.aJson()).put("linea", linea.aJson()).put("poligono", poligono.aJson())

    companion object {
        // A null object yields the full default style, and a missing part gets that part's own
        // defaults.
        fun deJson(o: JSONObject?): EstiloDeElemento = if (o == null) EstiloDeElemento() else EstiloDeElemento(
            EstiloDePunto.deJson(o.optJSONObject("punto")),
            EstiloDeLinea.deJson(o.optJSONObject("linea")),
            EstiloDePoligono.deJson(o.optJSONObject("poligono"))
        )
    }
}
