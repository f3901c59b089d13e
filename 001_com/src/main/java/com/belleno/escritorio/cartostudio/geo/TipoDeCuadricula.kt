/*
 * Lists the kinds of map grid, each with a stored key and a Spanish display label.
 */
package com.belleno.escritorio.cartostudio.geo

enum class TipoDeCuadricula(val clave: String, val nombre: String) {
    DEL_MAPA("mapa", "Cuadrícula del sistema del mapa"),
    UTM("utm", "Cuadrícula UTM"),
    GEOGRAFICA("geografica", "Coordenadas geográficas"),
    METRICA("metrica", "Cuadrícula métrica"),
    PERSONALIZADA("personalizada", "Cuadrícula personalizada");

    companion object {
        /**
         * A null or unknown key falls back to DEL_MAPA.
         */
        fun deClave(c: String?) = entries.firstOrNull { it.clave == c } ?: DEL_MAPA
    }
}
