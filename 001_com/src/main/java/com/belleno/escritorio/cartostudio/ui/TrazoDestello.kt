/*
 * Appends a closed eight-vertex star. Tips sit 2 units from the centre on each axis, and the inner
 * corners sit 0.6 away diagonally. Note that the constructor takes k between x and y.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Destello de cuatro puntas centrado en ([x], [y]), escalado por [k]. */
internal class TrazoDestello(private val x: Double, private val k: Double, private val y: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        // With x = y = 9, the tips are (9, 7), (11, 9), (9, 11) and (7, 9).
        path.moveTo(x * k, (y - 2) * k)
        path.lineTo((x + 0.6) * k, (y - 0.6) * k)
        path.lineTo((x + 2) * k, y * k)
        path.lineTo((x + 0.6) * k, (y + 0.6) * k)
        path.lineTo(x * k, (y + 2) * k)
        path.lineTo((x - 0.6) * k, (y + 0.6) * k)
        path.lineTo((x - 2) * k, y * k)
        path.lineTo((x - 0.6) * k, (y - 0.6) * k)
        path.closePath()
    }
}
