package com.belleno.escritorio.ui

import kotlin.math.ceil

/**
 * Saca el paso (cada cuántas categorías lleva rótulo) para un eje de categorías.
 */
object RotulosDelEje {

    /**
     * Paso de rótulos.
     * @param sitioPorCategoria el sitio que tiene cada categoría en el eje.
     * @param sitioQuePide lo que necesita un rótulo.
     * @return 1 = uno por categoría; 2 = uno por medio; y así.
     */
    fun paso(sitioPorCategoria: Double, sitioQuePide: Double): Int {
        if (sitioPorCategoria <= 0.0 || sitioPorCategoria.isInfinite() || sitioPorCategoria.isNaN()) return 1
        if (sitioQuePide <= 0.0 || sitioQuePide.isInfinite() || sitioQuePide.isNaN()) return 1
        // Example: a label needing 45 over categories of 20 gives ceil(2.25) = 3. Zero, negative,
        // infinite or NaN inputs give 1.
        return ceil(sitioQuePide / sitioPorCategoria).toInt().coerceAtLeast(1)
    }

    /** Si el rótulo del índice i se pinta. */
    fun lleva(i: Int, ultimo: Int, paso: Int): Boolean {
        if (paso <= 1) return true
        if (i == 0 || i == ultimo) return true // los extremos siempre llevan rótulo
        if (i % paso != 0) return false
        // Example with last = 10 and step 3: 0, 3 and 6 are drawn; 9 is skipped because 10 - 9 = 1
        // < 3; 10 is drawn.
        return ultimo - i >= paso              // no se pinta si queda muy cerca del último
    }
}
