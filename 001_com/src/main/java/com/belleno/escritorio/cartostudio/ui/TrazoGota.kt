/*
 * Appends a closed outline made of two quadratic curves between (16,11) and (16,16), mirrored
 * about x = 16.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoGota(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        path.moveTo(16 * k, 11 * k); path.quadTo(18 * k, 14.5 * k, 16 * k, 16 * k)
        // The second curve already ends at the start point, so closePath only marks the outline as
        // closed.
        path.quadTo(14 * k, 14.5 * k, 16 * k, 11 * k); path.closePath()
    }
}
