package com.belleno.escritorio.cartostudio.ui

import java.awt.geom.Path2D

internal class TrazoDocumentoNuevo(private val k: Double) : (Path2D.Double) -> Unit {
    override fun invoke(path: Path2D.Double) {
        // Same outline as TrazoDocumento; the points must stay on the same corners.
        path.moveTo(4 * k, 2 * k); path.lineTo(11 * k, 2 * k); path.lineTo(14 * k, 5 * k)
        path.lineTo(14 * k, 16 * k); path.lineTo(4 * k, 16 * k); path.closePath()
    }
}
