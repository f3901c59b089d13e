/*
 * Draws a curved trunk from a 0.09-wide base at y 0.50 up to a 0.06-wide top at y -0.18, near
 * where HojasDePalmaShape's leaves start.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object TroncoDePalmaShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(-0.04, 0.50)
        p.curveTo(-0.02, 0.20, 0.06, -0.05, 0.02, -0.18)
        p.lineTo(0.08, -0.18)
        p.curveTo(0.12, -0.02, 0.06, 0.24, 0.05, 0.50)
        p.closePath()
    }
}
