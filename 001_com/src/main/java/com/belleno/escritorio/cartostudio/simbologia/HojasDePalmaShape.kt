/*
 * Adds five leaf loops, each its own subpath made of two quadratic curves that run out to a tip
 * and back.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object HojasDePalmaShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // 5 lazos que salen del punto (0.05, -0.20), uno por ángulo
        for (ang in listOf(-2.6, -1.9, -1.2, -0.5, 0.2)) {
            p.moveTo(0.05, -0.20)
            // Angles are in radians, and the +0.12 shifts every tip toward positive y; for ang =
            // -1.2 the tip lands near (0.217, -0.509).
            p.quadTo(0.05 + 0.32 * java.lang.Math.cos(ang - 0.35), -0.20 + 0.32 * java.lang.Math.sin(ang - 0.35),
                        0.05 + 0.46 * java.lang.Math.cos(ang), -0.20 + 0.46 * java.lang.Math.sin(ang) + 0.12)
            p.quadTo(0.05 + 0.26 * java.lang.Math.cos(ang + 0.2), -0.20 + 0.26 * java.lang.Math.sin(ang + 0.2), 0.05, -0.20)
        }
    }
}
