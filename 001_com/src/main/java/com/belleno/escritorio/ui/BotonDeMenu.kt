/*
 * Draws a fixed 36-pixel menu button and runs the given action when it is pressed. The mouse
 * listener keeps the hover flag in step with the pointer and asks for a repaint, and
 * paintComponent reads that flag to add a faint highlight behind the three white bars.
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
import javax.swing.JComponent

/** Botón de menú, dibujado como tres rayas blancas. */
internal class BotonDeMenu(private val ayuda: String, private val accion: () -> Unit) : JComponent() {
    private var encima = false

    init {
        preferredSize = Dimension(36, 36)
        minimumSize = Dimension(36, 36)
        maximumSize = Dimension(36, 36)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        // Setting the text registers the component for tooltips, but the text actually shown comes
        // from getToolTipText, which translates ayuda each time it is asked for.
        toolTipText = ayuda
        addMouseListener(object : MouseAdapter() {
            // Fires on press, not on release or click.
            override fun mousePressed(e: MouseEvent) = accion()
            override fun mouseEntered(e: MouseEvent) { encima = true; repaint() }
            override fun mouseExited(e: MouseEvent) { encima = false; repaint() }
        })
    }

    override fun getToolTipText(): String = Idiomas.t(ayuda)

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // At 36x36, lado is 36, the highlight spans 1 to 35, and the bars run from x 10 to 26 at y
        // 12, 18 and 24.
        val lado = minOf(width, height)
        val x0 = (width - lado) / 2
        val y0 = (height - lado) / 2
        if (encima) {
            g.color = Color(255, 255, 255, 30)
            g.fillRoundRect(x0 + 1, y0 + 1, lado - 2, lado - 2, 10, 10)
        }
        g.color = Color.WHITE
        g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        val cx = width / 2
        val cy = height / 2
        for (d in listOf(-6, 0, 6)) g.drawLine(cx - 8, cy + d, cx + 8, cy + d)
        g.dispose()
    }
}
