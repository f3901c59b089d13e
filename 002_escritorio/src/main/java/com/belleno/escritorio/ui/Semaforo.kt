/*
 * Paints a status dot coloured by the current Estado, with the label text drawn to its right, both
 * centred vertically on the component's mid-height. Changing the text can change the width, so it
 * revalidates; changing the state only repaints.
 */
package com.belleno.escritorio.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent

/**
 * Punto de color según el estado, con un texto al lado.
 *
 * Se pinta a mano con Java2D: primero el punto y, a su derecha, el texto.
 */
class Semaforo(texto: String = " ") : JComponent() {

    enum class Estado(val color: Color) {
        ESPERANDO(Tema.TINTA_SUAVE),
        LISTO(Tema.CORRECTO),
        TRABAJANDO(Tema.AVISO),
        APAGADO(Tema.ERROR)
    }

    var texto: String = texto
        set(valor) { field = valor; revalidate(); repaint() }

    var estado: Estado = Estado.ESPERANDO
        set(valor) { field = valor; repaint() }

    init {
        font = Tema.fuente(12f)
        foreground = Tema.TINTA_SUAVE
    }

    override fun getPreferredSize(): Dimension {
        val m: FontMetrics = getFontMetrics(font)
        // Width is dot, 8 px gap, text and 4 px margin; height is the taller of dot and font plus
        // 4.
        return Dimension(DIAMETRO + 8 + m.stringWidth(texto) + 4, Math.max(DIAMETRO, m.height) + 4)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val m = g2.getFontMetrics(font)
        val centro = height / 2

        g2.color = estado.color
        g2.fillOval(0, centro - DIAMETRO / 2, DIAMETRO, DIAMETRO)

        g2.color = foreground
        g2.font = font
        // Half the ascent below the centre places the text baseline so the glyphs sit roughly
        // centred on the dot.
        g2.drawString(texto, DIAMETRO + 8, centro + m.ascent / 2 - 1)
        g2.dispose()
    }

    private companion object {
        const val DIAMETRO = 9
    }
}
