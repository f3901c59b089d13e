/*
 * Appends an open fold line from (11,2) down to (11,5), then across to (14,5), scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoPliegueDocumento(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(11 * k, 2 * k); path.lineTo(11 * k, 5 * k); path.lineTo(14 * k, 5 * k)
    }
}
