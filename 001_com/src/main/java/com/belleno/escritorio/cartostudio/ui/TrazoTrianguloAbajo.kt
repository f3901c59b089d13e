package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoTrianguloAbajo(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        // Mirror of TrazoTrianguloArriba about y = 9: apex at (9,17), base at y = 14.
        path.moveTo(9 * k, 17 * k); path.lineTo(6.5 * k, 14 * k); path.lineTo(11.5 * k, 14 * k); path.closePath()
    }
}
