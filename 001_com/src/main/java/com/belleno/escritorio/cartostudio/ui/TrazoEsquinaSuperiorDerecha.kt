package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoEsquinaSuperiorDerecha(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        // Open corner, 4-unit legs meeting at (16,2), mirroring TrazoEsquinaSuperiorIzquierda about x = 9.
        path.moveTo(12 * k, 2 * k); path.lineTo(16 * k, 2 * k); path.lineTo(16 * k, 6 * k)
    }
}
