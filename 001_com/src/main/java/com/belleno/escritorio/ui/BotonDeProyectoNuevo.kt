/*
 * Draws a round, translucent “+” button in the given ink colour and starts a new project through
 * AccionesDeProyecto when it is pressed. The hover flag, changed by the mouse listener, only
 * raises the circle's alpha from 30 to 60 on the next paint.
 */
package com.belleno.escritorio.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel

/** Botón “+” redondo que crea un proyecto nuevo. */
internal class BotonDeProyectoNuevo(private val tinta: Color) : JPanel() {
    private var encima = false

    init {
        // Not opaque, so the parent's background shows around the circle.
        isOpaque = false
        preferredSize = Dimension(32, 32)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = Idiomas.t("Nuevo proyecto")
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                AccionesDeProyecto.nuevo(this@BotonDeProyectoNuevo)
            }
            override fun mouseEntered(e: MouseEvent) { encima = true; repaint() }
            override fun mouseExited(e: MouseEvent) { encima = false; repaint() }
        })
    }

    /**
     * Translated each time the tooltip text is asked for, rather than fixed when the button is
     * built.
     */
    override fun getToolTipText(): String = Idiomas.t("Nuevo proyecto")

    override fun paintComponent(g0: Graphics) {
        // Works on a copy of the Graphics, disposed at the end, so the stroke and antialiasing
        // hint don't leak back to the caller.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // At 32x32, lado is 30, the circle starts at 1,1, r is 7 and the plus arms run from 9 to
        // 23 through the centre at 16.
        val lado = minOf(width, height) - 2
        val x = (width - lado) / 2
        val y = (height - lado) / 2
        g.color = Color(tinta.red, tinta.green, tinta.blue, if (encima) 60 else 30)
        g.fillOval(x, y, lado, lado)
        g.color = tinta
        g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        val c = width / 2
        val m = height / 2
        val r = lado / 4
        g.drawLine(c - r, m, c + r, m)
        g.drawLine(c, m - r, c, m + r)
        g.dispose()
    }
}
