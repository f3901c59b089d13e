/*
 * Turns a Recuadro into a copy whose gradient direccion is the captured DireccionDeDegradado.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.DireccionDeDegradado
import com.belleno.escritorio.cartostudio.composicion.Recuadro

private class DireccionRecuadro(private val d: DireccionDeDegradado) : (Recuadro) -> Recuadro {
    override fun invoke(it: Recuadro) = it.copy(direccion = d)
}
