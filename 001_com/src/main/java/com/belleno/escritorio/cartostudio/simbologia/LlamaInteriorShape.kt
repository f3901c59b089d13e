/*
 * Draws a small closed curved figure in the lower half of the symbol square; its on-curve points
 * run from y 0.06 at the tip to 0.46 at the base.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object LlamaInteriorShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // figura curva pequeña en la mitad inferior
        p.moveTo(0.0, 0.46)
        p.curveTo(-0.16, 0.46, -0.20, 0.30, -0.12, 0.16)
        p.curveTo(-0.06, 0.24, 0.02, 0.20, 0.0, 0.06)
        p.curveTo(0.14, 0.14, 0.20, 0.30, 0.14, 0.40)
        p.curveTo(0.10, 0.45, 0.06, 0.46, 0.0, 0.46)
        p.closePath()
    }
}
