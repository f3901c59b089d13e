/*
 * Draws an open polyline from a flat array of x, y pairs.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private class LineaShape(private val xy: DoubleArray) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        p.moveTo(xy[0], xy[1])
        var i = 2
        // xy needs an even size of at least 2. An odd size makes xy[i + 1] go out of range.
        while (i < xy.size) { p.lineTo(xy[i], xy[i + 1]); i += 2 }
    }
}
