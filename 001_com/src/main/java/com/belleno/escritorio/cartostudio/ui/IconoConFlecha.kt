package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Tema

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.Icon

/** Un icono con un pico hacia abajo al lado, para que se vea que el botón desenrolla algo. */
class IconoConFlecha(private val base: Icon) : Icon {
    /**
     * The extra 9 px on the right hold the arrow.
     */
    override fun getIconWidth() = base.iconWidth + 9
    override fun getIconHeight() = base.iconHeight

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        base.paintIcon(c, g, x, y)
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = Tema.TINTA_SUAVE
        val cx = x + base.iconWidth + 5
        val cy = y + base.iconHeight - 6
        // Triangle 6 px wide and 4 tall, centred 5 px past the base icon, its tip 3 px above the
        // bottom.
        g2.fillPolygon(intArrayOf(cx - 3, cx + 3, cx), intArrayOf(cy - 1, cy - 1, cy + 3), 3)
        g2.dispose()
    }
}
