/*
 * Traces one closed curved outline from the bottom point (0, 0.50), up to the tip (0.06, -0.50),
 * and back.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object LlamaShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // base redondeada, punta superior y muesca lateral
        p.moveTo(0.0, 0.50)
        p.curveTo(-0.34, 0.50, -0.42, 0.22, -0.30, -0.02)
        // This short curve drops back to y = 0.06 before the left flank rises again, which forms
        // the side notch.
        p.curveTo(-0.24, 0.08, -0.16, 0.10, -0.12, 0.06)
        p.curveTo(-0.20, -0.16, -0.06, -0.36, 0.06, -0.50)
        p.curveTo(0.08, -0.30, 0.20, -0.22, 0.28, -0.08)
        p.curveTo(0.44, 0.16, 0.36, 0.50, 0.0, 0.50)
        p.closePath()
    }
}
