/*
 * Appends a closed triangle with its apex at (9,1) and a 5-unit base on y = 4, scaled by k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoTrianguloArriba(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(9 * k, 1 * k); path.lineTo(6.5 * k, 4 * k); path.lineTo(11.5 * k, 4 * k); path.closePath()
    }
}
