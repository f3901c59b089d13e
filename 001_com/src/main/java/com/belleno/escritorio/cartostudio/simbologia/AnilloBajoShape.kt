/*
 * Appends two outlines from Simbolos.circulo to the caller's path, both passed the same point
 * (0.0, 0.10).
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private object AnilloBajoShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // anillo desplazado hacia abajo
        p.append(Simbolos.circulo(0.0, 0.10, 0.40), false)
        p.append(Simbolos.circulo(0.0, 0.10, 0.22), false)
        // Even-odd filling leaves whatever lies inside both outlines unfilled.
        p.windingRule = Path2D.WIND_EVEN_ODD
    }
}
