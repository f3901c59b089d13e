/*
 * Appends three closed zigzag outlines at x -0.30, 0 and 0.30, each mirror-symmetric about its own
 * cx.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object TresZigzagsShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // tres figuras en zigzag
        listOf(-0.30, 0.0, 0.30).forEach { cx ->
            p.moveTo(cx - 0.02, 0.28)
            p.lineTo(cx - 0.14, -0.18)
            p.lineTo(cx - 0.04, 0.02)
            p.lineTo(cx, -0.38)
            p.lineTo(cx + 0.04, 0.02)
            p.lineTo(cx + 0.14, -0.18)
            // closePath then adds the 0.04-wide flat base back to the start at cx - 0.02.
            p.lineTo(cx + 0.02, 0.28)
            p.closePath()
        }
    }
}
