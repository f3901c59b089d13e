/*
 * Appends a single cubic Bézier arc from (5, 7) to (15, 12), leaving the path open.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Arco curvo, escalado por [k]. */
internal class TrazoCurva(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(5 * k, 7 * k)
        path.curveTo(9 * k, 3 * k, 16 * k, 5 * k, 15 * k, 12 * k)
    }
}
