package com.belleno.escritorio.cartostudio.ui

import java.awt.Rectangle

import javax.swing.JComponent

/**
 * Ubica el componente centrado en horizontal y 30 píxeles por debajo del borde
 * superior del área, con su tamaño preferido.
 */
object UbicarCentradoDesplazado : (JComponent, Rectangle) -> Rectangle {
    override fun invoke(c: JComponent, area: Rectangle): Rectangle {
        val d = c.preferredSize
        // Unclamped: a 500-wide component in a 400-wide area starts at area.x − 50.
        return Rectangle(area.x + (area.width - d.width) / 2, area.y + 30, d.width, d.height)
    }
}
