/*
 * Appends a square and a smaller concentric one; the path-wide WIND_EVEN_ODD rule leaves only the
 * frame between them filled.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object MarcoCuadradoShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Simbolos.rect(-0.45, -0.45, 0.9, 0.9), false)
        p.append(Simbolos.rect(-0.28, -0.28, 0.56, 0.56), false)
        p.windingRule = Path2D.WIND_EVEN_ODD
    }
}
