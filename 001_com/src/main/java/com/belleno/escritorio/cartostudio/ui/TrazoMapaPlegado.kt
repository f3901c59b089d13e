package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Contorno de un mapa plegado en tres paneles, escalado por [k]. */
internal class TrazoMapaPlegado(private val k: Double) : (Path2D.Double) -> Unit {
    /**
     * This traces the same eight points as TrazoMapa and closes the shape in the same way.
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
