/*
 * Appends two unconnected vertical strokes at x = 6.5k and 11.5k, the second starting 1.5k lower;
 * the middle moveTo keeps them apart.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoPlieguesVistaMapa(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(6.5 * k, 2.5 * k)
        p.lineTo(6.5 * k, 14 * k)
        p.moveTo(11.5 * k, 4 * k)
        p.lineTo(11.5 * k, 15.5 * k)
    }
}
