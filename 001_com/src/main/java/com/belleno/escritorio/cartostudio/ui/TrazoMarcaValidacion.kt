/*
 * Appends an open two-segment polyline from (3, 9.5) to (7, 13.5) to (15, 4.5), each point times k
 * and left unclosed.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoMarcaValidacion(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(3 * k, 9.5 * k)
        p.lineTo(7 * k, 13.5 * k)
        p.lineTo(15 * k, 4.5 * k)
    }
}
