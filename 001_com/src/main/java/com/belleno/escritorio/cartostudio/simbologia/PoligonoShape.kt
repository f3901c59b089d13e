/*
 * Callable that draws one closed polygon from a flat array of coordinate pairs.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

private class PoligonoShape(val xy: DoubleArray) : (Path2D.Double) -> Unit {
    override fun invoke(p: Path2D.Double) {
        // xy holds x0, y0, x1, y1 and so on: the first pair moves, and each later pair adds an
        // edge.
        p.moveTo(xy[0], xy[1]); var i = 2
        while (i < xy.size) {
            p.lineTo(xy[i], xy[i + 1]); i += 2
        }; p.closePath()
    }
}
