/*
 * Draws a thermometer: a rounded stem from y -0.5 to 0.16, overlapped by a bulb circle centred at
 * (0, 0.26).
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D

private val TermometroShape: (Path2D.Double) -> Unit = { p ->
    // stem
    p.append(RoundRectangle2D.Double(-0.08, -0.5, 0.16, 0.66, 0.16, 0.16), false)
    p.append(Simbolos.circulo(0.0, 0.26, 0.2), false)
}
