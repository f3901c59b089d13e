/*
 * Draws three figures 0.2 apart, each a head from Simbolos.circulo set above a rounded body.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D

private val TresPersonasShape: (Path2D.Double) -> Unit = { p ->
    for (cx in listOf(-0.2, 0.0, 0.2)) {
        p.append(Simbolos.circulo(cx, -0.14, 0.07), false)
        // The body spans y -0.04 to 0.22 and is 0.14 wide, centred under the head.
        p.append(RoundRectangle2D.Double(cx - 0.07, -0.04, 0.14, 0.26, 0.06, 0.06), false)
    }
}
