package com.talbetec.data.georref

/**
 * Transformación afín del plano: x' = a·x + b·y + c, y' = d·x + e·y + f.
 */
data class Transformacion2D(
    val a: Double,
    val b: Double,
    val c: Double,
    val d: Double,
    val e: Double,
    val f: Double,
) {
    /** Cero si la transformación aplasta el plano y no tiene inversa. */
    val determinante: Double get() = a * e - b * d

    /** El punto (x, y) transformado, como [x', y']. */
    fun aplicar(x: Double, y: Double): DoubleArray = doubleArrayOf(a * x + b * y + c, d * x + e * y + f)

    /** La transformación que aplica primero [previa] y después esta. */
    fun despuesDe(previa: Transformacion2D): Transformacion2D = Transformacion2D(
        a * previa.a + b * previa.d, a * previa.b + b * previa.e, a * previa.c + b * previa.f + c,
        d * previa.a + e * previa.d, d * previa.b + e * previa.e, d * previa.c + e * previa.f + f,
    )
}
