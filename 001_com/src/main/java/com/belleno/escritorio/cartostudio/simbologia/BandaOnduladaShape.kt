/*
 * Traces a closed wavy strip between x = -0.30 and 0.30 into the given path.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object BandaOnduladaShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // banda ondulada
        p.moveTo(-0.30, 0.02)
        p.curveTo(-0.20, -0.10, -0.10, 0.14, 0.0, 0.02)
        p.curveTo(0.10, -0.10, 0.20, 0.14, 0.30, 0.02)
        // The lower wave repeats the upper control points shifted by +0.10 in y, in reverse order,
        // so the strip keeps a constant 0.10 height.
        p.lineTo(0.30, 0.12)
        p.curveTo(0.20, 0.24, 0.10, 0.0, 0.0, 0.12)
        p.curveTo(-0.10, 0.24, -0.20, 0.0, -0.30, 0.12)
        p.closePath()
    }
}
