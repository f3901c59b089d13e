/*
 * Appends a closed six-vertex outline with every design coordinate multiplied by k, so k = 2 puts
 * the top edge at y = 18.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoEmbudo(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(9 * k, 9 * k)
        p.lineTo(17 * k, 9 * k)
        p.lineTo(14 * k, 12.5 * k)
        p.lineTo(14 * k, 17 * k)
        p.lineTo(12 * k, 16 * k)
        p.lineTo(12 * k, 12.5 * k)
        p.closePath()
    }
}
