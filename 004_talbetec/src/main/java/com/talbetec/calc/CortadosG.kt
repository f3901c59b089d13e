/*
 * Exposes an interval's gCortadosHa as a reusable (Intervalo) -> Double function.
 */
package com.talbetec.calc

object CortadosG : (Remedicion.Intervalo) -> Double {
    override fun invoke(i: Remedicion.Intervalo): Double = i.gCortadosHa
}
