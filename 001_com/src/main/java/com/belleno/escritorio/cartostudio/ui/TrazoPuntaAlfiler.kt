/*
 * Appends a closed downward-pointing triangle with its base from (5k, 8k) to (13k, 8k) and its tip
 * at (9k, 17k).
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoPuntaAlfiler(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(5 * k, 8 * k)
        p.lineTo(9 * k, 17 * k)
        p.lineTo(13 * k, 8 * k)
        p.closePath()
    }
}
