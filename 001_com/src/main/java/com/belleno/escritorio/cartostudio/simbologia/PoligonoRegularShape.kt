/*
 * Callable that draws a regular polygon with lados vertices on a circle of radius radio, starting
 * at angle giro in radians.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private class PoligonoRegularShape(val lados: Int, val giro: Double, val radio: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        for (i in 0 until lados) {
            val a = giro + 2 * Math.PI * i / lados
            // The first vertex starts the subpath and later ones add edges; closePath adds the
            // last edge. E.g. lados 4, giro 0 gives (radio, 0), (0, radio), (-radio, 0), (0,
            // -radio).
            if (i == 0) p.moveTo(radio * Math.cos(a), radio * Math.sin(a)) else p.lineTo(
                radio * Math.cos(
                    a
                ), radio * Math.sin(a)
            )
        }
        p.closePath()
    }
}
