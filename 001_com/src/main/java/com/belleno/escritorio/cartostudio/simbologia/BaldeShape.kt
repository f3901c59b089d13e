/*
 * Outlines a bucket: straight sides at x ±0.36 from y -0.12 down to 0.34, then a curved bottom.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private val BaldeShape: (Path2D.Double) -> Unit = { p ->
    p.moveTo(-0.36, -0.12); p.lineTo(-0.36, 0.34)
    p.curveTo(-0.36, 0.5, 0.36, 0.5, 0.36, 0.34)
    p.lineTo(0.36, -0.12); p.closePath()
}
