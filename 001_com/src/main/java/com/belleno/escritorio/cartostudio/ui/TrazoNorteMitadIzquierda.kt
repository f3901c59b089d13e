package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoNorteMitadIzquierda(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // Mirror of TrazoNorteMitadDerecha across x = 9, with its outer point at x = 5 instead of
        // 13.
        p.moveTo(9 * k, 1 * k)
        p.lineTo(5 * k, 16 * k)
        p.lineTo(9 * k, 12.5 * k)
        p.closePath()
    }
}
