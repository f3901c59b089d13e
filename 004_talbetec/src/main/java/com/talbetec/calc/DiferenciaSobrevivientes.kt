/*
 * Returns gSobrevivientes2Ha minus gSobrevivientes1Ha, which is positive when the second value is
 * larger.
 */
package com.talbetec.calc

object DiferenciaSobrevivientes : (Remedicion.Intervalo) -> Double {
    override fun invoke(i: Remedicion.Intervalo): Double = i.gSobrevivientes2Ha - i.gSobrevivientes1Ha
}
