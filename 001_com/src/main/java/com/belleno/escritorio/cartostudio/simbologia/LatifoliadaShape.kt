/*
 * Appends three ellipses to the path: a tall one centred at (cx, cy), 2r wide and 1.9r tall, and
 * two smaller ones lower down.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D

/**
 * The constructor takes its arguments in the order cx, r, cy.
 */
private class LatifoliadaShape(private val cx: Double, private val r: Double, private val cy: Double) :
    (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Ellipse2D.Double(cx - r, cy - r * 0.95, r * 2, r * 1.9), false)
        // With r = 1, the side ellipses are 1.20 by 1.15 and centred at cx ∓ 0.52 and cy + 0.225.
        p.append(Ellipse2D.Double(cx - r * 1.12, cy - r * 0.35, r * 1.20, r * 1.15), false)
        p.append(Ellipse2D.Double(cx - r * 0.08, cy - r * 0.35, r * 1.20, r * 1.15), false)
    }
}
