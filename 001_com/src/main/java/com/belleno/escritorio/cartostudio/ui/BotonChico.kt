/*
 * Paints a small icon-only Swing button whose pictogram is chosen by the dibujo string and drawn
 * by hand. Hovering repaints a faint backdrop, pressing calls accion with the button itself, and
 * the encendido supplier, read on every paint, switches to a green backdrop and stroke.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema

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

/**
 * Botón diminuto de solo pictograma, sin contorno. Encima se oscurece
 * apenas; y cuando está encendido, el trazo sale en verde.
 */
internal class BotonChico(
    private val dibujo: String,
    private val ayuda: String,
    private val accion: (BotonChico) -> Unit
) : JComponent() {
    /**
     * Read only during painting, so whoever changes the state behind it must call repaint.
     */
    var encendido: () -> Boolean = { false }
    private var encima = false

    init {
        preferredSize = Dimension(28, 26)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = ayuda
        addMouseListener(object : MouseAdapter() {
            // Fires on press rather than click, so the action runs even if the release happens off
            // the button.
            override fun mousePressed(e: MouseEvent) = accion(this@BotonChico)
            override fun mouseEntered(e: MouseEvent) { encima = true; repaint() }
            override fun mouseExited(e: MouseEvent) { encima = false; repaint() }
        })
    }

    /**
     * Returns Idiomas.t(ayuda) each time a tooltip is requested, rather than the text set in init.
     */
    override fun getToolTipText(): String = Idiomas.t(ayuda)

    override fun paintComponent(g0: Graphics) {
        // Draws on a copy so the antialiasing and stroke don't leak into the parent's painting.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        if (encima || encendido()) {
            g.color = if (encendido()) Color(46, 94, 58, 60) else Color(0, 0, 0, 22)
            g.fillRoundRect(1, 1, width - 2, height - 2, 8, 8)
        }
        g.color = if (encendido()) Color(46, 94, 58) else Tema.TINTA
        g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        val cx = width / 2
        val cy = height / 2
        // At the default 28x26 size, cx=14 and cy=13. Any other dibujo value paints only the
        // backdrop.
        when (dibujo) {
            "chincheta" -> {
                g.drawLine(cx, cy + 2, cx, cy + 8)
                g.drawLine(cx - 6, cy + 2, cx + 6, cy + 2)
                // The head spans cy-7 to cy+2 and sits on the crossbar.
                g.drawRoundRect(cx - 3, cy - 7, 6, 9, 2, 2)
                if (encendido()) g.fillRoundRect(cx - 3, cy - 7, 6, 9, 2, 2)
            }
            "cerrar" -> {
                g.drawLine(cx - 5, cy - 5, cx + 5, cy + 5)
                g.drawLine(cx + 5, cy - 5, cx - 5, cy + 5)
            }
        }
        g.dispose()
    }
}
