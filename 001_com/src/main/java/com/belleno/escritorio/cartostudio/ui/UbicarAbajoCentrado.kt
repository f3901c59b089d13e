package com.belleno.escritorio.cartostudio.ui

import java.awt.Rectangle

import javax.swing.JComponent

/**
 * Barra flotante centrada y pegada al borde inferior del área, sin pasar de su ancho.
 */
object UbicarAbajoCentrado : (JComponent, Rectangle) -> Rectangle {
    override fun invoke(c: JComponent, area: Rectangle): Rectangle {
        val d = c.preferredSize
        // Offset floored at 0 and width capped, so a wider bar exactly fills the area; 14 px
        // bottom gap.
        return Rectangle(area.x + (area.width - d.width).coerceAtLeast(0) / 2,
            area.y + area.height - d.height - 14, minOf(d.width, area.width), d.height)
    }
}
