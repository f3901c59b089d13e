/*
 * Appends two equal Simbolos.rect pieces at the same y as separate subpaths, with their x origins
 * 0.30 apart.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object DosRectangulosShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Simbolos.rect(-0.16, -0.20, 0.14, 0.16), false)
        p.append(Simbolos.rect(0.14, -0.20, 0.14, 0.16), false)
    }
}
