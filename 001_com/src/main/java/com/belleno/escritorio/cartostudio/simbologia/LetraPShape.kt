/*
 * Traces a closed P outline, then adds an ellipse that the path-wide WIND_EVEN_ODD rule cuts out
 * of the bowl.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D

internal object LetraPShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(-0.16, 0.32)
        p.lineTo(-0.16, -0.30)
        p.lineTo(0.06, -0.30)
        // At mid-curve the bowl bulges to x 0.24, past the hole's right edge at 0.12.
        p.curveTo(0.30, -0.30, 0.30, 0.06, 0.06, 0.06)
        p.lineTo(-0.04, 0.06)
        p.lineTo(-0.04, 0.32)
        p.closePath()
        p.append(Ellipse2D.Double(-0.04, -0.20, 0.16, 0.16), false)   // hueco por regla EVEN_ODD
        p.windingRule = Path2D.WIND_EVEN_ODD
    }
}
