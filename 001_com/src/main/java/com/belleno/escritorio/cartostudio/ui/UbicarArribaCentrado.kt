package com.belleno.escritorio.cartostudio.ui

import java.awt.Rectangle

import javax.swing.JComponent

/**
 * Tarjeta centrada arriba del área, sin pasar de su ancho.
 */
object UbicarArribaCentrado : (JComponent, Rectangle) -> Rectangle {
    override fun invoke(c: JComponent, area: Rectangle): Rectangle {
        val d = c.preferredSize
        // A 500-wide card in a 400-wide area starts at area.x with width 400.
        return Rectangle(area.x + (area.width - d.width).coerceAtLeast(0) / 2,
            area.y + 12, minOf(d.width, area.width), d.height)
    }
}
