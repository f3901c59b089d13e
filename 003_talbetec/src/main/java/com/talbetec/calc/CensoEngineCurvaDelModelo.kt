/*
 * Fixes one height model and its three coefficients so alturaHD can be passed as a one-argument
 * function of d.
 */
package com.talbetec.calc

/** alturaHD con (modelo,a,b,c), pre-enlazada; cumple (Double)->Double. */
internal class CensoEngineCurvaDelModelo(
    private val modelo: Int,
    private val coefA: Double,
    private val coefB: Double,
    private val coefC: Double,
) : (Double) -> Double {
    /**
     * Each call forwards d with the stored model and coefficients unchanged.
     */
    override fun invoke(d: Double) = CensoEngine.alturaHD(modelo, d, coefA, coefB, coefC)
}
