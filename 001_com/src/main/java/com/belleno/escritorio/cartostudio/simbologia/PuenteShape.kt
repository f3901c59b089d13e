/*
 * Outlines a rectangle from y = -0.10 to 0.36 with an arched opening cut into its lower edge.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object PuenteShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // rectángulo con un arco recortado en la base
        p.moveTo(-0.50, -0.10); p.lineTo(0.50, -0.10); p.lineTo(0.50, 0.36)
        // The arch runs right to left between x = ±0.32. Its control points at y = 0.12 bring the
        // top of the opening to y = 0.18.
        p.lineTo(0.32, 0.36); p.curveTo(0.30, 0.12, -0.30, 0.12, -0.32, 0.36)
        p.lineTo(-0.50, 0.36); p.closePath()
    }
}
