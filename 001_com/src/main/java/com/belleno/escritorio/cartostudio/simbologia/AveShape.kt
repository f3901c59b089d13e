/*
 * Traces a bird as one closed outline: two wings curving up from the tips at x ±0.5.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private val AveShape: (Path2D.Double) -> Unit = { p ->
    // Alas
    p.moveTo(-0.5, -0.1); p.curveTo(-0.3, -0.34, -0.1, -0.2, 0.0, 0.04)
    p.curveTo(0.1, -0.2, 0.3, -0.34, 0.5, -0.1); p.curveTo(0.3, -0.2, 0.14, -0.06, 0.02, 0.26)
    p.lineTo(-0.02, 0.26); p.curveTo(-0.14, -0.06, -0.3, -0.2, -0.5, -0.1); p.closePath()
}
