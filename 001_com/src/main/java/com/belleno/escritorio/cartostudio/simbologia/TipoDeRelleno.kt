/*
 * Lists the fill patterns for polygons and backgrounds, each with a stored key and a display name.
 * esTrama separates patterned fills from plain ones, and deClave resolves a key, defaulting to
 * SOLIDO.
 */
package com.belleno.escritorio.cartostudio.simbologia

/**
 * Patrones de relleno de polígonos y fondos: color sólido, sin relleno,
 * tramas cartográficas o patrón de un solo símbolo.
 */
enum class TipoDeRelleno(val clave: String, val nombre: String) {
    SOLIDO("solido", "Color sólido"),
    /**
     * The key is "ninguno", not a spelling of the constant name.
     */
    SIN_RELLENO("ninguno", "Sin relleno"),
    DIAGONAL("diagonal", "Líneas diagonales"),
    DIAGONAL_INVERSA("diagonal_inversa", "Diagonales inversas"),
    CRUZADA("cruzada", "Trama cruzada"),
    HORIZONTAL("horizontal", "Líneas horizontales"),
    VERTICAL("vertical", "Líneas verticales"),
    CUADRICULA("cuadricula", "Cuadrícula"),
    PUNTOS("puntos", "Puntos"),
    CRUCES("cruces", "Cruces"),
    BOSQUE("bosque", "Patrón forestal"),
    PASTO("pasto", "Pasto o matorral"),
    AGUA("agua", "Agua"),
    PERSONALIZADO("personalizado", "Patrón de un símbolo");

    /**
     * This is true for 12 of the 14 entries, including PERSONALIZADO. Only the solid fill and the
     * empty fill count as non-patterned.
     */
    val esTrama: Boolean get() = this != SIN_RELLENO && this != SOLIDO

    companion object {
        /**
         * An unknown or null key gives a solid fill, not an empty one.
         */
        fun deClave(c: String?): TipoDeRelleno = entries.find { it.clave == c } ?: SOLIDO
    }
}
