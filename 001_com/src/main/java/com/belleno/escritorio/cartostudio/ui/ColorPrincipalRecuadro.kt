package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro
import java.awt.Color

// Constructores de transformación del Recuadro.
private class ColorPrincipalRecuadro(private val c: Color) : (Recuadro) -> Recuadro {
    /**
     * Sets colorEncabezado (the heading band) to the color that was fixed at construction.
     */
    override fun invoke(it: Recuadro) = it.copy(colorEncabezado = c)
}
