/*
 * Appends a closed right triangle with the right angle at (2k, 2k) and legs 14k long along the top
 * and left.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoTrianguloRecto(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(2 * k, 2 * k)
        p.lineTo(16 * k, 2 * k)
        p.lineTo(2 * k, 16 * k)
        p.closePath()
    }
}
