package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Punta de flecha rellena que apunta a la izquierda, escalada por [k]. */
internal class TrazoPuntaIzquierda(private val k: Double) : (Path2D.Double) -> Unit {
    /**
     * This is a closed triangle with its tip at (2, 7) and its base on x = 7, from 3.5 to 10.5.
     */
    override fun invoke(path: Path2D.Double) {
        path.moveTo(2 * k, 7 * k)
        path.lineTo(7 * k, 3.5 * k)
        path.lineTo(7 * k, 10.5 * k)
        path.closePath()
    }
}
