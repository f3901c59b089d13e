package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro
import java.awt.Color

/**
 * Holds one color and applies it to every Recuadro it receives.
 */
private class ColorSecundarioRecuadro(private val c: Color) : (Recuadro) -> Recuadro {
    /**
     * Only fondo2 (the second gradient colour) is set from the captured color here.
     */
    override fun invoke(it: Recuadro) = it.copy(fondo2 = c)
}
