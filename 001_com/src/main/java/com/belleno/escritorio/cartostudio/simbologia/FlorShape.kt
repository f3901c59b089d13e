/*
 * Appends five equal circles spaced evenly around the origin as the petals of a flower.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D

private val FlorShape: (Path2D.Double) -> Unit = { p ->
    val r = 0.17
    val petalos = 5
    val dist = 0.26
    for (k in 0 until petalos) {
        // k = 0 gives -π/2, so the first petal points straight up, and each later one turns 72°.
        val a = -Math.PI / 2 + 2 * Math.PI * k / petalos
        // Each circle has radius 0.17, centred 0.26 from the origin.
        p.append(Ellipse2D.Double(dist * Math.cos(a) - r, dist * Math.sin(a) - r, r * 2, r * 2), false)
    }
}
