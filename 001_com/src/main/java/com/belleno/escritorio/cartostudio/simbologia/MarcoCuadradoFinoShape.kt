/*
 * Appends a 0.9 square and a 0.6 square, both centred on the origin; even-odd winding leaves a
 * frame 0.15 thick.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private val MarcoCuadradoFinoShape: (Path2D.Double) -> Unit = { p ->
    p.append(Simbolos.rect(-0.45, -0.45, 0.9, 0.9), false)
    p.append(Simbolos.rect(-0.3, -0.3, 0.6, 0.6), false)
    p.windingRule = Path2D.WIND_EVEN_ODD
}
