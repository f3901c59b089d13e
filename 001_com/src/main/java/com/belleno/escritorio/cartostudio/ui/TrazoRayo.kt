/*
 * Appends a closed six-vertex zigzag running from (10, 1) down to (7, 17). This needs a side of at
 * least 17k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Contorno de un rayo, escalado por [k]. */
internal class TrazoRayo(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(10 * k, 1 * k)
        path.lineTo(4 * k, 10 * k)
        path.lineTo(8.5 * k, 10 * k)
        path.lineTo(7 * k, 17 * k)
        path.lineTo(14 * k, 7 * k)
        path.lineTo(9.5 * k, 7 * k)
        path.closePath()
    }
}
