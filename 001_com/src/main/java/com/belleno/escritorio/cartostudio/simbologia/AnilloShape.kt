package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object AnilloShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Simbolos.circulo(0.0, 0.0, 0.5), false)
        p.append(Simbolos.circulo(0.0, 0.0, 0.34), false)
        // EVEN_ODD leaves a ring 0.16 wide, against 0.18 in AnilloDeDianaShape.
        p.windingRule = Path2D.WIND_EVEN_ODD
    }
}
