/*
 * Appends one open 120° arc, running from 30° to 150°, of the radius-0.30 circle centred at (0,
 * -0.30); no chord is added to the outline.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Arc2D
import java.awt.geom.Path2D

internal object ArcoAbiertoInteriorShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Arc2D.Double(-0.30, -0.60, 0.60, 0.60, 30.0, 120.0, Arc2D.OPEN), false)
    }
}
