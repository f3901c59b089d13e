/*
 * Appends two bars 0.05 thick that share the left edge at -0.28; the second, at y -0.22, is
 * shorter, 0.40 against 0.56.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object RenglonesShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Simbolos.rect(-0.28, -0.34, 0.56, 0.05), false)
        p.append(Simbolos.rect(-0.28, -0.22, 0.40, 0.05), false)
    }
}
