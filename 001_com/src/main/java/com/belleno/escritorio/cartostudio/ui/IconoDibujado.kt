package com.belleno.escritorio.cartostudio.ui

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.Icon

/**
 * Un icono cuadrado de [lado] px pintado con código: [dibujo] recibe el
 * Graphics2D ya llevado a la esquina del icono y el lado en px.
 */
class IconoDibujado(
    private val lado: Int = 16,
    private val dibujo: (Graphics2D, Double) -> Unit,
) : Icon {
    override fun getIconWidth() = lado
    override fun getIconHeight() = lado

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        // A copy keeps the hints and translation out of the caller's Graphics.
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)

        // After translating, dibujo draws from 0,0 to lado wherever the icon sits.
        g2.translate(x, y)
        dibujo(g2, lado.toDouble())
        g2.dispose()
    }
}
