/*
 * Appends a closed outline spanning x 2 to 16 whose top and bottom edges zigzag, scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoVistaMapa(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(2 * k, 4 * k); path.lineTo(6.5 * k, 2.5 * k); path.lineTo(11.5 * k, 4 * k); path.lineTo(16 * k, 2.5 * k)
        // Each bottom point sits 11.5 units below the top point at the same x; for example, (2,4)
        // pairs with (2,15.5).
        path.lineTo(16 * k, 14 * k); path.lineTo(11.5 * k, 15.5 * k); path.lineTo(6.5 * k, 14 * k); path.lineTo(2 * k, 15.5 * k); path.closePath()
    }
}
