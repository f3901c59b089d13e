package com.belleno.escritorio.cartostudio.composicion

/**
 * Retrato o apaisado. Una clave desconocida vale como horizontal.
 */
enum class Orientacion(val clave: String, val nombre: String) {
    VERTICAL("vertical", "Vertical"),
    HORIZONTAL("horizontal", "Horizontal");

    companion object {
        /**
         * Null or an unknown key, including "", gives HORIZONTAL.
         */
        fun deClave(c: String?) = entries.firstOrNull { it.clave == c } ?: HORIZONTAL
    }
}
