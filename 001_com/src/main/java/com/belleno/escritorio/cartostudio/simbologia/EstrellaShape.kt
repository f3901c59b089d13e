/*
 * Builds a star with puntas tips at radius exterior and notches at radius interior, as one closed
 * path.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D
import kotlin.math.cos
import kotlin.math.sin

private class EstrellaShape(private val puntas: Int, private val exterior: Double, private val interior: Double) :
    (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // vértices alternos en radio exterior e interior, empezando arriba
        repeat(puntas * 2) { i ->
            val r = if (i % 2 == 0) exterior else interior
            // The start angle is -π/2, which points straight up because Java2D y grows downward.
            // For puntas = 5, i = 1 lands at -π/2 + π/5 on the interior radius.
            val a = -Math.PI / 2 + Math.PI * i / puntas
            if (i == 0) p.moveTo(r * cos(a), r * sin(a)) else p.lineTo(r * cos(a), r * sin(a))
        }
        p.closePath()
    }
}
