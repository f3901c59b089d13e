/*
 * Appends a closed five-vertex outline, a rectangle from x = 4.5k to 13.5k whose bottom edge is
 * notched up to (9k, 12.5k).
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoMarcador(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(4.5 * k, 1.5 * k)
        p.lineTo(13.5 * k, 1.5 * k)
        p.lineTo(13.5 * k, 16.5 * k)
        p.lineTo(9 * k, 12.5 * k)
        p.lineTo(4.5 * k, 16.5 * k)
        p.closePath()
    }
}
