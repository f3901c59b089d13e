/*
 * Exposes an interval's gMuertosHa as a reusable (Intervalo) -> Double function.
 */
package com.talbetec.calc

object MuertosG : (Remedicion.Intervalo) -> Double {
    override fun invoke(i: Remedicion.Intervalo): Double = i.gMuertosHa
}
