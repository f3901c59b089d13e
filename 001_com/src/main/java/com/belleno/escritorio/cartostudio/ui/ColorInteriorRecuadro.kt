package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro
import java.awt.Color

private class ColorInteriorRecuadro(private val c: Color) : (Recuadro) -> Recuadro {
    /**
     * Sets colorTextoEncabezado (the text inside the heading band) to the color captured at construction.
     */
    override fun invoke(it: Recuadro) = it.copy(colorTextoEncabezado = c)
}
