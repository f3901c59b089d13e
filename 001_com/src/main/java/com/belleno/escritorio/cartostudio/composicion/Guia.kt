package com.belleno.escritorio.cartostudio.composicion

import org.json.JSONObject

/** Guía de diseño: línea vertical u horizontal situada a [posicionMm] milímetros. */
data class Guia(val vertical: Boolean, val posicionMm: Double) {
    /**
     * The JSON key is posicion, not posicionMm, but the value stays in millimetres.
     */
    fun aJson(): JSONObject = JSONObject().put("vertical", vertical).put("posicion", posicionMm)
}
