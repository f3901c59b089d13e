/*
 * Appends a closed seven-vertex arrow outline with its tip at (4, 2). Its tail reaches y 17, so it
 * needs a side of at least 17k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Contorno de un puntero de flecha, escalado por [k]. */
internal class TrazoPuntero(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(4 * k, 2 * k)
        path.lineTo(14 * k, 11 * k)
        path.lineTo(9 * k, 11.5 * k)
        path.lineTo(11.5 * k, 16 * k)
        path.lineTo(9.5 * k, 17 * k)
        path.lineTo(7 * k, 12.5 * k)
        path.lineTo(4 * k, 15 * k)
        path.closePath()
    }
}
