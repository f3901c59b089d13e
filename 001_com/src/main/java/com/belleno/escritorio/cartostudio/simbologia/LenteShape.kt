/*
 * Draws a lens from two mirrored cubics between (-0.5, 0) and (0.5, 0); the controls at ±0.4 make
 * it 0.6 tall at mid-width.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object LenteShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(-0.5, 0.0)
        p.curveTo(-0.24, -0.4, 0.24, -0.4, 0.5, 0.0)
        p.curveTo(0.24, 0.4, -0.24, 0.4, -0.5, 0.0)
        p.closePath()
    }
}
