package com.talbetec.data

/**
 * Matriz de elevaciones guardada fila por fila.
 */
class ElevationGrid(
    val ancho: Int,
    val alto: Int,
    /** Elevaciones. Longitud ancho*alto, fila por fila. */
    val datos: FloatArray
) {
    init {
        require(ancho > 1 && alto > 1) { "La rejilla necesita al menos 2x2" }
        require(datos.size == ancho * alto) { "Dimensiones y datos no coinciden" }
    }

    /**
     * Row-major layout: in a 3-wide grid, (1, 2) reads index 7. x must stay below ancho.
     */
    operator fun get(x: Int, y: Int): Float = datos[y * ancho + x]

    /**
     * init guarantees at least four values, so the 0f fallback never applies.
     */
    fun minimo(): Float = datos.minOrNull() ?: 0f
    fun maximo(): Float = datos.maxOrNull() ?: 0f
}
