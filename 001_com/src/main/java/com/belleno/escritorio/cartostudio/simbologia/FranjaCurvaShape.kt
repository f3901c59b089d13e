/*
 * Traces one closed curved band from y -0.46 down to 0.34, with flat ends 0.26 wide at the top and
 * 0.12 at the bottom.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object FranjaCurvaShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // franja vertical curvada
        p.moveTo(-0.16, -0.46); p.lineTo(0.10, -0.46); p.curveTo(0.14, 0.0, 0.06, 0.20, 0.0, 0.34)
        p.lineTo(-0.12, 0.34); p.curveTo(-0.06, 0.10, -0.10, -0.20, -0.16, -0.46); p.closePath()
    }
}
