package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoAsaPapelera(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        // Open outline whose feet sit on y = 5, the line TrazoTapaPapelera draws.
        path.moveTo(7 * k, 5 * k); path.lineTo(7.5 * k, 2.5 * k); path.lineTo(10.5 * k, 2.5 * k); path.lineTo(11 * k, 5 * k)
    }
}
