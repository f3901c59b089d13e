/*
 * Appends one open vertical segment at x = 9, from y 8 to 13.5, scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoRayaPapelera(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(9 * k, 8 * k); path.lineTo(9 * k, 13.5 * k)
    }
}
