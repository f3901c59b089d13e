package com.belleno.escritorio.cartostudio.simbologia

import java.awt.geom.Path2D

// Gota con la punta hacia arriba
private val GotaShape: (Path2D.Double) -> Unit = { p ->
    p.moveTo(0.0, -0.5)
    p.curveTo(0.2, -0.2, 0.36, 0.0, 0.36, 0.18)
    p.curveTo(0.36, 0.4, 0.18, 0.5, 0.0, 0.5)
    p.curveTo(-0.18, 0.5, -0.36, 0.4, -0.36, 0.18)
    p.curveTo(-0.36, 0.0, -0.2, -0.2, 0.0, -0.5)
    p.closePath()
}
