/*
 * Same shape as the static adapter: IndiceDeSitio.estatica with model m, parameters b and xi[0]
 * only.
 */
package com.talbetec.calc

class FuncionProyeccionEstaticaA(private val m: IndiceDeSitio.Modelo) : (DoubleArray, DoubleArray) -> Double {
    override fun invoke(b: DoubleArray, xi: DoubleArray): Double = IndiceDeSitio.estatica(m, b, xi[0])
}
