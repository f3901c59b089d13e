/*
 * Appends three separate circles of radius 0.20 to the caller's path, two at y 0.24 and one at y
 * -0.12.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object TresCirculosShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Simbolos.circulo(-0.22, 0.24, 0.20), false)
        p.append(Simbolos.circulo(0.22, 0.24, 0.20), false)
        // Base circles 0.44 apart with radius 0.20 leave a 0.04 gap.
        p.append(Simbolos.circulo(0.0, -0.12, 0.20), false)
    }
}
