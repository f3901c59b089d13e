/*
 * Appends one open diagonal segment from (6,6) to (3,3), with each coordinate multiplied by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoAsaBote(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(6 * k, 6 * k); path.lineTo(3 * k, 3 * k)
    }
}
