package com.belleno.escritorio.cartostudio.ui

import java.awt.Rectangle

import javax.swing.JComponent

/** Centra el componente horizontalmente y lo ancla cerca del fondo del área. */
private object PosicionDeComponente : (JComponent, Rectangle) -> Rectangle {
    override fun invoke(c: JComponent, area: Rectangle): Rectangle {
        val d = c.preferredSize
        // Area 800 wide, component 200: x = area.x + 300; bottom sits 14 px up.
        return Rectangle(area.x + (area.width - d.width) / 2,
            area.y + area.height - d.height - 14, d.width, d.height)
    }
}
