/*
 * Exposes an interval's crecimientoNetoGHa as a reusable (Intervalo) -> Double function.
 */
package com.talbetec.calc

object CrecimientoNetoG : (Remedicion.Intervalo) -> Double {
    override fun invoke(i: Remedicion.Intervalo): Double = i.crecimientoNetoGHa
}
