package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoNorteMitadDerecha(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // Mirror of TrazoNorteMitadIzquierda across x = 9, sharing the tip (9, 1) and inner point (9,
        // 12.5).
        p.moveTo(9 * k, 1 * k)
        p.lineTo(13 * k, 16 * k)
        p.lineTo(9 * k, 12.5 * k)
        p.closePath()
    }
}
