package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoPuntaFlecha(
    private val k: Double,
    private val izq: Boolean,
) : (Path2D.Double) -> Unit {

    override fun invoke(p: Path2D.Double) {

        // Open chevron whose corner at x = 3, y = 9 matches the start of TrazoAstaFlecha for
        // the same k and izq.
        p.moveTo(PiezasDeIconoHerramienta.escalarX(izq, k, 8.0), 4 * k)
        p.lineTo(PiezasDeIconoHerramienta.escalarX(izq, k, 3.0), 9 * k)
        p.lineTo(PiezasDeIconoHerramienta.escalarX(izq, k, 8.0), 14 * k)
    }
}
