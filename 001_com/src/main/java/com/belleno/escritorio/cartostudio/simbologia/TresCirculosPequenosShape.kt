package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

// tres círculos pequeños
internal object TresCirculosPequenosShape : (Path2D.Double) -> Unit {
    /**
     * Same centres as TresCirculosShape, with the radius cut from 0.20 to 0.08.
     */
    override fun invoke(p: Path2D.Double) {
        p.append(Simbolos.circulo(-0.22, 0.24, 0.08), false)
        p.append(Simbolos.circulo(0.22, 0.24, 0.08), false)
        p.append(Simbolos.circulo(0.0, -0.12, 0.08), false)
    }
}
