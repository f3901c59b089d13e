/*
 * Appends one closed cloud outline scaled by k: three cubic bumps over a straight base at y = 14.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoNube(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(5 * k, 14 * k)
        // closePath adds the straight base from (13,14) back to (5,14).
        path.curveTo(1 * k, 14 * k, 1 * k, 8 * k, 5 * k, 8.5 * k)
        // This bump peaks near y 4.6 at t = 0.5, the top of the cloud.
        path.curveTo(5 * k, 4 * k, 11 * k, 3 * k, 12 * k, 7 * k)
        path.curveTo(16 * k, 6.5 * k, 17.5 * k, 14 * k, 13 * k, 14 * k)
        path.closePath()
    }
}
