package com.talbetec.calc

/** Mínimos cuadrados de una variable: y ≈ a + b·x. Devuelve null si no se ajusta a una recta. */
object Regresion {
  fun simple(x: List<Double>, y: List<Double>): Pair<Double, Double>? {
    val n = x.size
    if (n < 2) return null
    val mx = x.average(); val my = y.average()
    val sxx = x.sumOf { (it - mx) * (it - mx) }
    // Equal x values give zero spread and an undefined slope, so null is returned.
    if (sxx <= 0.0) return null
    val sxy = x.indices.sumOf { (x[it] - mx) * (y[it] - my) }
    val b = sxy / sxx
    return (my - b * mx) to b
  }
}
