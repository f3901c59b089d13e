/*
 * Reads crecimientoBrutoVHa from an interval, throwing NullPointerException when it is null.
 */
package com.talbetec.calc

object CrecimientoBrutoV : (Remedicion.Intervalo) -> Double {
    override fun invoke(i: Remedicion.Intervalo): Double = i.crecimientoBrutoVHa!!
}
