package com.belleno.escritorio.cartostudio.composicion

/**
 * Norte de referencia del mapa. Una clave desconocida vale como norte
 * verdadero.
 */
enum class ModoDeNorte(val clave: String, val nombre: String) {
    VERDADERO("verdadero", "Norte verdadero"),
    CUADRICULA("cuadricula", "Norte de cuadrícula");

    companion object {
        /**
         * Null, or any key without an exact case-sensitive match, falls back to VERDADERO.
         */
        fun deClave(c: String?) = entries.firstOrNull { it.clave == c } ?: VERDADERO
    }
}
