package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoTrianguloDerecha(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // Mirror of TrazoTrianguloIzquierda across x = 9, since each x becomes 18 - x, giving a
        // right-pointing triangle.
        p.moveTo(17 * k, 9 * k)
        p.lineTo(14 * k, 6.5 * k)
        p.lineTo(14 * k, 11.5 * k)
        p.closePath()
    }
}
