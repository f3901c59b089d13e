package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Builds a rhombus path shifted vertically by dy. */
internal class RomboDesplazado(private val k: Double) : (Double) -> Path2D.Double {

    /**
     * Each call builds a fresh TrazoRombo for this dy, while k stays fixed from
     * construction.
     */
    override fun invoke(dy: Double) : Path2D.Double = PiezasDeIconoHerramienta.armarTrazado(TrazoRombo(k, dy))
}
