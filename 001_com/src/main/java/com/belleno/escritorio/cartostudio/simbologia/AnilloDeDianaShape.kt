/*
 * Appends two Simbolos.circulo contours centred on the origin, then sets WIND_EVEN_ODD for the
 * whole path, so only the band between them is filled.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object AnilloDeDianaShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Simbolos.circulo(0.0, 0.0, 0.5), false)
        p.append(Simbolos.circulo(0.0, 0.0, 0.32), false)   // interior → por regla EVEN_ODD, hueco
        p.windingRule = Path2D.WIND_EVEN_ODD
    }
}
