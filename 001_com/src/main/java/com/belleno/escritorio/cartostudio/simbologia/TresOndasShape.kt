/*
 * Draws three open wavy lines at y -0.3, 0 and 0.3 with no closePath, so they are meant to be
 * stroked.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private val TresOndasShape: (Path2D.Double) -> Unit = { p ->
    for (yy in listOf(-0.30, 0.0, 0.30)) {
        p.moveTo(-0.5, yy); p.curveTo(-0.25, yy - 0.18, 0.0, yy + 0.18, 0.25, yy); p.lineTo(0.5, yy - 0.08)
    }
}
