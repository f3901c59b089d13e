/*
 * Exposes an interval's crecimientoBrutoGHa as a reusable (Intervalo) -> Double function.
 */
package com.talbetec.calc

object CrecimientoBrutoG : (Remedicion.Intervalo) -> Double {
    override fun invoke(i: Remedicion.Intervalo): Double = i.crecimientoBrutoGHa
}
