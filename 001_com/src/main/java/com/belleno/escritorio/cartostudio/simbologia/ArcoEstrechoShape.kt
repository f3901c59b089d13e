/*
 * Draws a closed arch: one cubic from (-0.22, 0.44) to (0.22, 0.44) peaks near y 0.065, and
 * closePath adds the straight base.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object ArcoEstrechoShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(-0.22, 0.44)
        p.curveTo(-0.22, -0.06, 0.22, -0.06, 0.22, 0.44)
        p.closePath()
    }
}
