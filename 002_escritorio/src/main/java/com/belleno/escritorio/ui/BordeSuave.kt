/*
 * A Swing border that strokes a rounded rectangle in one color and reports a fixed margin as its
 * insets.
 */
package com.belleno.escritorio.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D

import javax.swing.border.AbstractBorder

/**
 * Borde redondeado.
 */
class BordeSuave(
    private val radio: Int = 12,
    private val color: Color = Tema.LINEA,
    private val grosor: Float = 1f,
    private val margen: Insets = Insets(1, 1, 1, 1),
) : AbstractBorder() {

    override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, ancho: Int, alto: Int) {
        // Drawing on a copy keeps the antialiasing and stroke changes off the caller's Graphics.
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = color
        g2.stroke = BasicStroke(grosor)
        // Offsetting by half the stroke keeps the line inside the bounds. With grosor 1, the shape
        // starts at x+0.5 and is ancho-1 wide.
        g2.draw(
            RoundRectangle2D.Double(
                x + grosor / 2.0, y + grosor / 2.0,
                ancho.toDouble() - grosor, alto.toDouble() - grosor,
                radio.toDouble(), radio.toDouble(),
            ),
        )
        g2.dispose()
    }

    override fun getBorderInsets(c: Component): Insets = margen

    override fun getBorderInsets(c: Component, insets: Insets): Insets {
        insets.set(margen.top, margen.left, margen.bottom, margen.right)
        return insets
    }

    /**
     * The corners outside the rounded shape are not painted.
     */
    override fun isBorderOpaque(): Boolean = false
}
