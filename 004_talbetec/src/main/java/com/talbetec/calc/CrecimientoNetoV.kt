/*
 * Reads crecimientoNetoVHa from an interval, throwing NullPointerException when it is null.
 */
package com.talbetec.calc

object CrecimientoNetoV : (Remedicion.Intervalo) -> Double {
    override fun invoke(i: Remedicion.Intervalo): Double = i.crecimientoNetoVHa!!
}
