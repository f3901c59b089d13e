/*
 * Appends an open L from (2,5) down to (2,16), then across to (13,16), scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoEscuadra(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(2 * k, 5 * k); path.lineTo(2 * k, 16 * k); path.lineTo(13 * k, 16 * k)
    }
}
