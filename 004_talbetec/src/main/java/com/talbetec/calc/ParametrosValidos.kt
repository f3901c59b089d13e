/*
 * Rejects parameter arrays with any infinite or NaN entry, then applies the sign rules for model
 * m.
 */
package com.talbetec.calc

class ParametrosValidos(private val m: IndiceDeSitio.Modelo) : (DoubleArray) -> Boolean {
    override fun invoke(b: DoubleArray): Boolean {
        if (!b.all { !it.isInfinite() && !it.isNaN() }) return false
        // ADA_CHAPMAN and BAILEY_CLUTTER need b[0] and b[1] positive, GADA_CHAPMAN only b[0];
        // other models pass.
        return when (m) {
            IndiceDeSitio.Modelo.ADA_CHAPMAN -> b[0] > 0.0 && b[1] > 0.0
            IndiceDeSitio.Modelo.BAILEY_CLUTTER -> b[0] > 0.0 && b[1] > 0.0
            IndiceDeSitio.Modelo.GADA_CHAPMAN -> b[0] > 0.0
            else -> true
        }
    }
}
