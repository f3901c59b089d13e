package com.belleno.escritorio.cartostudio.etiquetas

/**
 * Guías que unen una etiqueta a su punto: ninguna, una línea simple o una
 * flecha.
 */
enum class GuiaDeEtiqueta(val clave: String, val nombre: String) {
    NINGUNA("ninguna", "Sin guía"),
    LINEA("linea", "Línea guía"),
    FLECHA("flecha", "Flecha");

    companion object {
        /**
         * Null or an unrecognised key gives NINGUNA, so no guide is drawn.
         */
        fun deClave(c: String?): GuiaDeEtiqueta =
            entries.firstOrNull { it.clave == c } ?: NINGUNA
    }
}
