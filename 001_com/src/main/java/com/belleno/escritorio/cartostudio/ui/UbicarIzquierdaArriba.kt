package com.belleno.escritorio.cartostudio.ui

import java.awt.Rectangle

import javax.swing.JComponent

/**
 * Panel alineado a la izquierda y arriba del área, con un margen de 12 píxeles.
 */
object UbicarIzquierdaArriba : (JComponent, Rectangle) -> Rectangle {
    override fun invoke(c: JComponent, area: Rectangle): Rectangle {
        val d = c.preferredSize
        // Height is capped to keep both 12 px margins, so an area 300 high allows 276. Width is
        // uncapped.
        return Rectangle(area.x + 12, area.y + 12, d.width, minOf(d.height, area.height - 24))
    }
}
