/*
 * Appends an open three-sided outline that narrows from 9 units wide at y = 5 to 7 units wide at y
 * = 16, scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoCuerpoPapelera(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(4.5 * k, 5 * k); path.lineTo(5.5 * k, 16 * k); path.lineTo(12.5 * k, 16 * k); path.lineTo(13.5 * k, 5 * k)
    }
}
