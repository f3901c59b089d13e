/*
 * Draws three upward arrows at x -0.3, 0 and 0.3, each a closed outline whose shaft ends on the
 * base line y 0.45.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private val TresFlechasShape: (Path2D.Double) -> Unit = { p ->
    val baseY = 0.45
    val sep = 0.3
    // 3 flechas verticales, la central más alta
    for ((k, cx) in listOf(-sep, 0.0, sep).withIndex()) {
        // The middle arrow is 0.62 tall with its tip at y -0.17; the outer ones are 0.46 tall, tip
        // at -0.01.
        val h = if (k == 1) 0.62 else 0.46
        // The head's shoulders sit 0.35 of the height above the base; the head is 0.28 wide and
        // the shaft 0.06.
        p.moveTo(cx, baseY - h); p.lineTo(cx + 0.14, baseY - h * 0.35); p.lineTo(cx + 0.03, baseY - h * 0.35); p.lineTo(cx + 0.03, baseY); p.lineTo(cx - 0.03, baseY)
        p.lineTo(cx - 0.03, baseY - h * 0.35); p.lineTo(cx - 0.14, baseY - h * 0.35); p.closePath()
    }
}
