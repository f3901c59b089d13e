/*
 * Appends an open corner whose 4-unit legs meet at (16,16), scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoEsquinaInferiorDerecha(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(16 * k, 12 * k); path.lineTo(16 * k, 16 * k); path.lineTo(12 * k, 16 * k)
    }
}
