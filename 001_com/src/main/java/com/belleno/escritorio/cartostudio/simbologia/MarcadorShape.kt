/*
 * Builds a pin outline from four cubics mirrored about x = 0: a point at (0, 0.50), a round head
 * reaching y -0.50, and the widest span of ±0.36 at y -0.14.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object MarcadorShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(0.0, 0.50)
        p.curveTo(-0.12, 0.22, -0.36, 0.06, -0.36, -0.14)
        p.curveTo(-0.36, -0.36, -0.20, -0.50, 0.0, -0.50)
        p.curveTo(0.20, -0.50, 0.36, -0.36, 0.36, -0.14)
        p.curveTo(0.36, 0.06, 0.12, 0.22, 0.0, 0.50)
        p.closePath()
    }
}
