/*
 * Appends an open corner whose 4-unit legs meet at (2,16), scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoEsquinaInferiorIzquierda(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(6 * k, 16 * k); path.lineTo(2 * k, 16 * k); path.lineTo(2 * k, 12 * k)
    }
}
