package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro

class GrosorRecuadro(private val v: Double) : (Recuadro) -> Recuadro {
    /**
     * Thickness is clamped to 0..10: 12.5 becomes 10, -1 becomes 0.
     */
    override fun invoke(it: Recuadro) = it.copy(grosor = v.coerceIn(0.0, 10.0))
}
