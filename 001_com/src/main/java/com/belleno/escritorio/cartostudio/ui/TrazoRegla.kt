/*
 * Appends a closed four-vertex strip tilted 45 degrees, with its long sides on x + y = 14 and x +
 * y = 22, times k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoRegla(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(2 * k, 12 * k)
        p.lineTo(12 * k, 2 * k)
        p.lineTo(16 * k, 6 * k)
        p.lineTo(6 * k, 16 * k)
        p.closePath()
    }
}
