/*
 * Appends a closed five-sided outline spanning x 4 to 14 and y 2 to 16, scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoDocumento(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        // The edge from (11,2) to (14,5) cuts off the corner, and TrazoPliegueDocumento ends on
        // those same two points.
        path.moveTo(4 * k, 2 * k); path.lineTo(11 * k, 2 * k); path.lineTo(14 * k, 5 * k)
        path.lineTo(14 * k, 16 * k); path.lineTo(4 * k, 16 * k); path.closePath()
    }
}
