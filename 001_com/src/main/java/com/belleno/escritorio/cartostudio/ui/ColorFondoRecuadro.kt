package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro
import java.awt.Color

private class ColorFondoRecuadro(private val c: Color) : (Recuadro) -> Recuadro {
    /**
     * Sets fondo to the color captured at construction.
     */
    override fun invoke(it: Recuadro) = it.copy(fondo = c)
}
