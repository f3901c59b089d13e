/*
 * Builds a 14-tooth outline whose vertices alternate between radius 0.50 and 0.40. It then appends
 * a Simbolos.circulo outline, and even-odd filling leaves any overlap unfilled.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D
import kotlin.math.cos
import kotlin.math.sin

private object EngranajeShape : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // engranaje radial con hueco central
        val dientes = 14
        repeat(dientes * 2) { k ->
            val r = if (k % 2 == 0) 0.50 else 0.40
            // The angle steps by π/14 per vertex, so 28 vertices make one full turn. For example,
            // k = 1 gives π/14 on the 0.40 radius.
            val a = Math.PI * k / dientes
            if (k == 0) p.moveTo(r * cos(a), r * sin(a)) else p.lineTo(r * cos(a), r * sin(a))
        }
        // Links the last inner vertex (k = 27) back to the first outer one at (0.50, 0).
        p.closePath()
        p.append(Simbolos.circulo(0.0, 0.0, 0.10), false)
        p.windingRule = Path2D.WIND_EVEN_ODD
    }
}
