/*
 * Appends one diagonal tick that starts on the line x + y = 14 at x = d, scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoMarcaRegla(private val d: Double, private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // The + 2.0 and - 2 * k cancel out, so d = 4 draws from (4k, 10k) to (5.6k, 8.4k).
        p.moveTo(d * k, (14 - d + 2.0) * k - 2 * k)
        p.lineTo((d + 1.6) * k, (14 - d + 0.4) * k - 2 * k)
    }
}
