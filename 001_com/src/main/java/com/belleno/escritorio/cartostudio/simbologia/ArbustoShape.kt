/*
 * Builds a bush from three overlapping ellipses spanning x -0.46 to 0.46, with the middle one
 * raised; the caller's winding rule decides how the overlaps fill.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D

internal object ArbustoShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Ellipse2D.Double(-0.46, -0.06, 0.46, 0.42), false)
        p.append(Ellipse2D.Double(-0.20, -0.30, 0.46, 0.50), false)
        p.append(Ellipse2D.Double(0.02, -0.04, 0.44, 0.40), false)
    }
}
