/*
 * Draws a small crescent highlight left of centre: an outer curve and an inner curve joined into
 * one closed shape.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private val ReflejoDeGotaShape: (Path2D.Double) -> Unit = { p ->
    p.moveTo(-0.2, 0.14); p.curveTo(-0.2, 0.3, -0.1, 0.38, 0.02, 0.38); p.lineTo(0.0, 0.3); p.curveTo(-0.08, 0.3, -0.13, 0.24, -0.13, 0.14); p.closePath()
}
