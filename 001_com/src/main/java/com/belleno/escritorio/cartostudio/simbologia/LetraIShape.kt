/*
 * Draws an i: a Simbolos.circulo dot at y -0.25 over a Simbolos.rect bar that starts at y -0.1.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object LetraIShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Simbolos.circulo(0.0, -0.25, 0.07), false)
        p.append(Simbolos.rect(-0.06, -0.1, 0.12, 0.38), false)
    }
}
