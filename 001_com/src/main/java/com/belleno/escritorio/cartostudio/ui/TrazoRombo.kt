/*
 * Appends a closed diamond 14 wide and 8 tall, centred at x 9, that dy shifts down; with dy = 4 it
 * spans y 6 to 14.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoRombo(
    private val k: Double,
    private val dy: Double
) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(9 * k, (2 + dy) * k)
        p.lineTo(16 * k, (6 + dy) * k)
        p.lineTo(9 * k, (10 + dy) * k)
        p.lineTo(2 * k, (6 + dy) * k)
        p.closePath()
    }
}
