/*
 * Appends a closed polygon on the baseline y = 14k, with peaks at (7k, 8k) and (12k, 10k) and a
 * dip at (10k, 12k) between them.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoMontanas(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(3 * k, 14 * k)
        p.lineTo(7 * k, 8 * k)
        p.lineTo(10 * k, 12 * k)
        p.lineTo(12 * k, 10 * k)
        p.lineTo(15 * k, 14 * k)
        p.closePath()
    }
}
