package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Contorno de un mapa plegado en tres paneles, escalado por [k]. */
internal class TrazoMapa(private val k: Double) : (Path2D.Double) -> Unit {
    /**
     * The top and bottom edges zigzag between 2 and 4 and between 14 and 16, which leaves folds at
     * x = 7 and x = 11.
     */
    override fun invoke(path: Path2D.Double) {
        path.moveTo(2 * k, 4 * k)
        path.lineTo(7 * k, 2 * k)
        path.lineTo(11 * k, 4 * k)
        path.lineTo(16 * k, 2 * k)
        path.lineTo(16 * k, 14 * k)
        path.lineTo(11 * k, 16 * k)
        path.lineTo(7 * k, 14 * k)
        path.lineTo(2 * k, 16 * k)
        path.closePath()
    }
}
