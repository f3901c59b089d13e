/*
 * Appends an open corner whose 4-unit legs meet at (2,2), scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoEsquinaSuperiorIzquierda(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(2 * k, 6 * k); path.lineTo(2 * k, 2 * k); path.lineTo(6 * k, 2 * k)
    }
}
