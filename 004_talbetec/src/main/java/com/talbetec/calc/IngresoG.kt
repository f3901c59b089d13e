/*
 * Exposes an interval's gIngresoHa as a reusable (Intervalo) -> Double function.
 */
package com.talbetec.calc

object IngresoG : (Remedicion.Intervalo) -> Double {
    override fun invoke(i: Remedicion.Intervalo): Double = i.gIngresoHa
}
