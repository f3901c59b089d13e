/*
 * Draws a paw print from five appended ellipses: a pad starting at the origin and extending down,
 * plus four toes above it.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D

private val HuellaShape: (Path2D.Double) -> Unit = { p ->
    // Base de "tallo"
    p.append(Ellipse2D.Double(-0.24, 0.0, 0.48, 0.42), false)
    // 4 bolitas
    val bolas = listOf(doubleArrayOf(-0.46, -0.2, 0.18, 0.24), doubleArrayOf(-0.22, -0.46, 0.18, 0.26), doubleArrayOf(0.04, -0.46, 0.18, 0.26), doubleArrayOf(0.28, -0.2, 0.18, 0.24))
    for (b in bolas) p.append(Ellipse2D.Double(b[0], b[1], b[2], b[3]), false)
}
