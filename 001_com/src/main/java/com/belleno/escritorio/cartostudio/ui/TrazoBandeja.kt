/*
 * Appends an open three-segment path, from (4, 10) down to y 16 and back up, meant for stroking.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

/** Bandeja abierta por arriba, escalada por [k]. */
internal class TrazoBandeja(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(4 * k, 10 * k)
        path.lineTo(4 * k, 16 * k)
        path.lineTo(14 * k, 16 * k)
        path.lineTo(14 * k, 10 * k)
    }
}
