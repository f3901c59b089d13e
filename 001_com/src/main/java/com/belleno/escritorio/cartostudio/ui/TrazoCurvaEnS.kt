/*
 * Appends one cubic curve from (3,9) to (15,9), bent toward y = 6 and then toward y = 12 by its
 * control points.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoCurvaEnS(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(3 * k, 9 * k); path.curveTo(7 * k, 6 * k, 11 * k, 12 * k, 15 * k, 9 * k)
    }
}
