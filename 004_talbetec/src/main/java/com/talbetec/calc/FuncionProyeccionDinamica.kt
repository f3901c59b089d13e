/*
 * Exposes IndiceDeSitio.proyeccion for model m as a function of parameters b and predictors xi.
 */
package com.talbetec.calc

class FuncionProyeccionDinamica(private val m: IndiceDeSitio.Modelo) : (DoubleArray, DoubleArray) -> Double {
    override fun invoke(b: DoubleArray, xi: DoubleArray): Double {
        // Reads xi[0], xi[1] and xi[2], so xi needs at least three values; a null projection
        // becomes NaN.
        return IndiceDeSitio.proyeccion(m, b, xi[0], xi[1], xi[2]) ?: Double.NaN
    }
}
