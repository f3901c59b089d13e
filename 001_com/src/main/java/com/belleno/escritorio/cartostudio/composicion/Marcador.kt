/*
 * Stores a named map view, meaning a center point in a coordinate system plus a scale, and
 * converts it to and from JSON.
 */
package com.belleno.escritorio.cartostudio.composicion

import org.json.JSONObject

/** Un encuadre guardado con nombre: centro en su sistema de coordenadas y escala. */
data class Marcador(val nombre: String, val sistema: String, val centroX: Double, val centroY: Double, val escala: Double) {
    /**
     * The center is written under the keys x and y, which deJson reads back.
     */
    fun aJson() = JSONObject()
        .put("nombre", nombre).put("sistema", sistema)
        .put("x", centroX).put("y", centroY).put("escala", escala)

    companion object {
        // Missing fields get defaults: an empty name, EPSG:4326 and a scale of 10000. A missing x
        // or y becomes NaN.
        fun deJson(o: JSONObject) = Marcador(
            o.optString("nombre"),
            o.optString("sistema", "EPSG:4326"),
            o.optDouble("x"),
            o.optDouble("y"),
            o.optDouble("escala", 10000.0),
        )
    }
}
