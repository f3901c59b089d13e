/*
 * Builds a rounded body from y -0.24 to 0.42 plus a tab from y -0.38 to -0.22, which overlaps the
 * body's top edge by 0.02.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D

internal object RectanguloConPestanaShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(RoundRectangle2D.Double(-0.50, -0.24, 1.00, 0.66, 0.16, 0.16), false)
        p.append(Simbolos.rect(-0.18, -0.38, 0.36, 0.16), false)
    }
}
