/*
 * Outlines a stepped, three-tier figure mirrored about x = 0, with its apex at (0, -0.50) and its
 * base at y = 0.34.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object ConiferaShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(0.0, -0.50); p.lineTo(0.20, -0.18); p.lineTo(0.10, -0.18)
        // Each tier steps inward before widening again, for example from 0.30 to 0.14 at y = 0.10.
        p.lineTo(0.30, 0.10); p.lineTo(0.14, 0.10); p.lineTo(0.36, 0.34)
        p.lineTo(-0.36, 0.34); p.lineTo(-0.14, 0.10); p.lineTo(-0.30, 0.10)
        p.lineTo(-0.10, -0.18); p.lineTo(-0.20, -0.18); p.closePath()
    }
}
