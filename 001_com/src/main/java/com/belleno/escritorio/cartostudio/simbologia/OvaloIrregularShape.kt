/*
 * Appends one closed, lopsided oval of three cubics to the caller's path.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object OvaloIrregularShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // óvalo irregular
        p.moveTo(-0.46, 0.0)
        p.curveTo(-0.46, -0.30, -0.10, -0.44, 0.18, -0.36)
        p.curveTo(0.50, -0.26, 0.52, 0.20, 0.26, 0.34)
        // Returns to (-0.46, 0), so closePath adds no visible edge.
        p.curveTo(0.0, 0.48, -0.46, 0.34, -0.46, 0.0)
        p.closePath()
    }
}
