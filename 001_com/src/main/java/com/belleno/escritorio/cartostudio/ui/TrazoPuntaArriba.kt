package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Punta de flecha abierta hacia arriba, escalada por [k]. */
internal class TrazoPuntaArriba(private val k: Double) : (Path2D.Double) -> Unit {
    /**
     * This is an open chevron, symmetric about x = 9, with its apex at (9, 2).
     */
    override fun invoke(path: Path2D.Double) {
        path.moveTo(5.5 * k, 5.5 * k)
        path.lineTo(9 * k, 2 * k)
        path.lineTo(12.5 * k, 5.5 * k)
    }
}
