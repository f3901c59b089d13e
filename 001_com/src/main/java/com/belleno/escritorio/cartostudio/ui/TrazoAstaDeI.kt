/*
 * Appends one open vertical stroke at x = 9k, from y = 8k to y = 13.5k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoAstaDeI(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(9 * k, 8 * k)
        p.lineTo(9 * k, 13.5 * k)
    }
}
