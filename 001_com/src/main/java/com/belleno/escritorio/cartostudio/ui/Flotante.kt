package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Tema

import java.awt.Color
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JPanel

/**
 * El panelito blanco que flota sobre la hoja, con esquinas redondeadas y una
 * sombra pintada a mano.
 */
open class Flotante : JPanel() {
    init {
        // Not opaque, so the rounded corners show what lies beneath.
        isOpaque = false
        layout = FlowLayout(FlowLayout.CENTER, 4, 4)
        border = Tema.margen(2, 8, 2, 8)
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // Sombra: capas translúcidas apiladas, cada una algo más desplazada.
        for (i in 1..4) {
            g.color = Color(0, 0, 0, 10)
            // Each of four alpha-10 layers shifts i down and i/2 right, so overlaps darken toward
            // the lower right.
            g.fillRoundRect(i / 2, i, width - i, height - i, 22, 22)
        }
        g.color = Color(255, 255, 255, 242)
        // The body leaves 2 px right and 3 px bottom uncovered so the shadow shows.
        g.fillRoundRect(0, 0, width - 2, height - 3, 20, 20)
        g.color = Color(0, 0, 0, 40)
        g.drawRoundRect(0, 0, width - 3, height - 4, 20, 20)
        g.dispose()
    }
}
