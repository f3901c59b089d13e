/*
 * Appends a closed diamond centred on (9,9) whose corners reach 3 and 15 on each axis, scaled by
 * k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoBote(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(3 * k, 9 * k); path.lineTo(9 * k, 3 * k); path.lineTo(15 * k, 9 * k)
        // closePath adds the fourth edge, from (9,15) back to (3,9).
        path.lineTo(9 * k, 15 * k); path.closePath()
    }
}
