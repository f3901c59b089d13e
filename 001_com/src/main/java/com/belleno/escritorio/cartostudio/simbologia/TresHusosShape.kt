/*
 * Adds three separate closed, tapered outlines to the path, at x = -0.3, 0 and 0.3.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object TresHusosShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // tres figuras ahusadas con punta superior
        listOf(-0.3, 0.0, 0.3).forEach { cx ->
            p.moveTo(cx, -0.38)
            p.curveTo(cx + 0.18, -0.30, cx + 0.14, -0.08, cx + 0.02, 0.10)
            p.lineTo(cx - 0.02, 0.10)
            p.curveTo(cx - 0.14, -0.08, cx - 0.18, -0.30, cx, -0.38)
            p.closePath()
        }
    }
}
