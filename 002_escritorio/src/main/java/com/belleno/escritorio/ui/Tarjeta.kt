/*
 * Draws a rounded panel background with antialiasing before the panel's children, and also
 * provides a flat one-pixel vertical divider. The panel is non-opaque, so whatever lies behind it
 * shows through the corners.
 */
package com.belleno.escritorio.ui

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LayoutManager
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Panel no opaco con esquinas redondeadas: relleno con antialiasing y borde
 * opcional.
 */
class Tarjeta(
    distribucion: LayoutManager = BorderLayout(),
    private val radio: Int = 12,
    private val relleno: Color = Tema.PANEL,
    private val borde: Color? = Tema.LINEA,
    private val grosor: Float = 1f
) : JPanel(distribucion) {
    init {
        isOpaque = false
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // The shape is inset by half the stroke width so the border stays inside the bounds:
        // grosor 2 gives a shape from (1,1) sized width−2 by height−2.
        val forma = RoundRectangle2D.Double(
            grosor / 2.0, grosor / 2.0, width.toDouble() - grosor, height.toDouble() - grosor,
            radio.toDouble(), radio.toDouble()
        )
        g2.color = relleno
        g2.fill(forma)
        if (borde != null) {
            g2.color = borde
            g2.stroke = BasicStroke(grosor)
            g2.draw(forma)
        }
        // Only the copy is disposed. super then paints on the original g and skips the background
        // fill, because the panel is not opaque.
        g2.dispose()
        super.paintComponent(g)
    }
}

/** Separador vertical de un píxel de ancho. */
fun separadorVertical(alto: Int = 22): JComponent = object : JComponent() {
    init {
        preferredSize = Dimension(1, alto)
    }

    override fun paintComponent(g: Graphics) {
        g.color = Tema.LINEA
        g.fillRect(0, 0, 1, height)
    }
}
