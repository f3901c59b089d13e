package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoContornoLazo(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // Same five vertices as TrazoRellenoLazo, so editing this one leaves that icon
        // unchanged.
        p.moveTo(3 * k, 6 * k)
        p.lineTo(9 * k, 2 * k)
        p.lineTo(16 * k, 6 * k)
        p.lineTo(13 * k, 15 * k)
        p.lineTo(5 * k, 14 * k)
        p.closePath()
    }
}
