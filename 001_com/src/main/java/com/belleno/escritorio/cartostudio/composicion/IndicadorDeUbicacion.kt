package com.belleno.escritorio.cartostudio.composicion

/** Forma de marcar la ubicación del área del mapa. */
enum class IndicadorDeUbicacion(val clave: String, val nombre: String) {
    RECUADRO("recuadro", "Recuadro del área"),
    PUNTO("punto", "Punto"),
    RELLENO("relleno", "Área rellena");

    companion object {
        /**
         * A null or unrecognised key falls back to RECUADRO, the area outline.
         */
        fun deClave(c: String?) = entries.firstOrNull { it.clave == c } ?: RECUADRO
    }
}
