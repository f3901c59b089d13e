/*
 * Appends two concentric circles from Simbolos.circulo into the given path, the inner one at 0.72
 * of the outer's size.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private val AnilloFinoShape: (Path2D.Double) -> Unit = { p ->
    p.append(Simbolos.circulo(0.0, 0.0, 0.50), false)
    p.append(Simbolos.circulo(0.0, 0.0, 0.50 * 0.72), false)
    p.windingRule = Path2D.WIND_EVEN_ODD
}
