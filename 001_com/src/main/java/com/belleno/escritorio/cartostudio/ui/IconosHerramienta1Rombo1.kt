package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Builds a rhombus path shifted vertically by dy. */
internal class IconosHerramienta1Rombo1(private val k: Double) : (Double) -> Path2D.Double {

    /**
     * Each call builds a fresh IconosHerramienta1Rombo1_1 for this dy, while k stays fixed from
     * construction.
     */
    override fun invoke(dy: Double) : Path2D.Double = IconosHerramienta1.invokeP(IconosHerramienta1Rombo1_1(k, dy))
}
