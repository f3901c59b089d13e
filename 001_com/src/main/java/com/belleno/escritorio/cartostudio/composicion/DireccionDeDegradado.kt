package com.belleno.escritorio.cartostudio.composicion

/**
 * Dirección de un relleno degradado.
 */
enum class DireccionDeDegradado(
    val clave: String,
    val nombre: String
) {
    /**
     * Each clave is matched by deClave, so changing one makes its value read back as VERTICAL.
     */
    VERTICAL("vertical", "De arriba abajo"),
    HORIZONTAL("horizontal", "De izquierda a derecha"),
    DIAGONAL("diagonal", "En diagonal");

    companion object {
        /** Clave desconocida o nula: [VERTICAL]. */
        fun deClave(c: String?) = entries.firstOrNull { it.clave == c } ?: VERTICAL
    }
}
