/*
 * Appends one horizontal segment along y = 5 from x = 3 to x = 15, scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoTapaPapelera(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(3 * k, 5 * k); path.lineTo(15 * k, 5 * k)
    }
}
