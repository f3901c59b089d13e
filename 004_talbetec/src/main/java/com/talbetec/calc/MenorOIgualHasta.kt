/*
 * A predicate that is true when a value is at most hasta, within a 1e-9 tolerance.
 */
package com.talbetec.calc

class MenorOIgualHasta(private val hasta: Double) : (Double) -> Boolean {
    override fun invoke(it: Double): Boolean {
        // With hasta = 10.0, 10.0000000005 passes and 10.000001 fails.
        return it <= hasta + 1e-9
    }
}
