/*
 * Appends two outlines from Simbolos.circulo to the caller's path, both built around the point
 * (0.0, 0.0).
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object AnilloAnchoShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // anillo centrado
        p.append(Simbolos.circulo(0.0, 0.0, 0.50), false)
        p.append(Simbolos.circulo(0.0, 0.0, 0.26), false)
        // With even-odd filling, any area enclosed by both appended outlines stays unfilled.
        p.windingRule = Path2D.WIND_EVEN_ODD
    }
}
