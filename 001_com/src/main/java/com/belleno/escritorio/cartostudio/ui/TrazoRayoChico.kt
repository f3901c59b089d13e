/*
 * Appends a closed six-point zigzag outline spanning x 10.5 to 15 and y 7 to 15, scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoRayoChico(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(13 * k, 7 * k); path.lineTo(10.5 * k, 11 * k); path.lineTo(12.5 * k, 11 * k)
        // The path steps back in to (13,10) before closePath joins it to (13,7).
        path.lineTo(11.5 * k, 15 * k); path.lineTo(15 * k, 10 * k); path.lineTo(13 * k, 10 * k); path.closePath()
    }
}
