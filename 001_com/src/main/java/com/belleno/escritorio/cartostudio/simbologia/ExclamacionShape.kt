package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

internal object ExclamacionShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.append(Simbolos.rect(-0.05, -0.2, 0.1, 0.34), false)
        // Mirror of LetraIShape: the bar comes first, with the dot below it.
        p.append(Simbolos.circulo(0.0, 0.27, 0.06), false)
    }
}
