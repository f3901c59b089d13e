/*
 * Draws one closed curved region into the given path.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object ArcoAnchoShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // arco cerrado por la base
        p.moveTo(-0.50, 0.44)
        // Both control points sit at y = -0.40, so the top of the curve at t = 0.5 reaches y =
        // -0.19. closePath adds the straight base at y = 0.44.
        p.curveTo(-0.50, -0.40, 0.50, -0.40, 0.50, 0.44)
        p.closePath()
    }
}
