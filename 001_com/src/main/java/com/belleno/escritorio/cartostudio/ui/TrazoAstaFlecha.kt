package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoAstaFlecha(
    private val k: Double,
    private val izq: Boolean,
) : (Path2D.Double) -> Unit {

    override fun invoke(p: Path2D.Double) {

        // Only the x values pass through PiezasDeIconoHerramienta.escalarX with izq, while y is scaled by
        // k directly.
        p.moveTo(PiezasDeIconoHerramienta.escalarX(izq, k, 3.0), 9 * k)
        p.lineTo(PiezasDeIconoHerramienta.escalarX(izq, k, 15.0), 9 * k)
    }
}
