/*
 * Copies the Recuadro with opacidadFondo set to v read as a percent, so 75 becomes 0.75.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro

class OpacidadRecuadro(private val v: Int) : (Recuadro) -> Recuadro {
    override fun invoke(it: Recuadro) = it.copy(opacidadFondo = v / 100.0)
}
