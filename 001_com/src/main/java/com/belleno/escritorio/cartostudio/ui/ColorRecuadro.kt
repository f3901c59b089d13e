package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro
import java.awt.Color

/**
 * Replaces only the border color, keeping every other box field.
 */
class ColorRecuadro(private val c: Color) : (Recuadro) -> Recuadro {
    override fun invoke(it: Recuadro) = it.copy(borde = c)
}
