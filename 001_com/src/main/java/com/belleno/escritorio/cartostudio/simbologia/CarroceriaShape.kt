/*
 * Outlines a closed eight-vertex polygon into the given path.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object CarroceriaShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // auto: carrocería con cabina
        p.moveTo(-0.50, 0.20); p.lineTo(-0.50, -0.05); p.lineTo(-0.30, -0.05)
        // The raised section spans x = -0.18 to 0.20 at y = -0.32. Smaller y is higher on screen
        // in Java2D.
        p.lineTo(-0.18, -0.32); p.lineTo(0.20, -0.32); p.lineTo(0.34, -0.05)
        p.lineTo(0.50, -0.02); p.lineTo(0.50, 0.20); p.closePath()
    }
}
