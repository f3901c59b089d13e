/*
 * Appends a closed left-pointing triangle with its tip at (k, 9k) and a vertical base at x = 4k
 * from 6.5k to 11.5k.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoTrianguloIzquierda(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(1 * k, 9 * k)
        p.lineTo(4 * k, 6.5 * k)
        p.lineTo(4 * k, 11.5 * k)
        p.closePath()
    }
}
