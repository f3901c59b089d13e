/*
 * Returns the input plus paso; for example, 5.0 with paso 2.5 gives 7.5.
 */
package com.talbetec.calc

class SumarPaso(private val paso: Double) : (Double) -> Double? {
    override fun invoke(it: Double): Double? {
        return it + paso
    }
}
