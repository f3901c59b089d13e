/*
 * Adds a 110° open arc (35° to 145°) along the top of a 0.92-wide circle centred at (0, -0.30).
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Arc2D
import java.awt.geom.Path2D

private val ArcoAbiertoExteriorShape: (Path2D.Double) -> Unit = { p ->
    val arc = Arc2D.Double(-0.46, -0.76, 0.92, 0.92, 35.0, 110.0, Arc2D.OPEN)
    p.append(arc, false)
}
