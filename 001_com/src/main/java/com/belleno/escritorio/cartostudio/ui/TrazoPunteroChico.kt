/*
 * Appends a closed seven-vertex outline starting at the tip (8k, 6.5k); the detour through (14.5k,
 * 17k) and (13k, 17.6k) adds a narrow tail between the two sides.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoPunteroChico(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(8 * k, 6.5 * k)
        p.lineTo(16.5 * k, 13 * k)
        p.lineTo(12.5 * k, 13.5 * k)
        p.lineTo(14.5 * k, 17 * k)
        p.lineTo(13 * k, 17.6 * k)
        p.lineTo(11 * k, 14.2 * k)
        p.lineTo(8.5 * k, 16.5 * k)
        p.closePath()
    }
}
