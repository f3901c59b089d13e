package com.belleno.escritorio.ui

import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JPanel

/**
 * El panel de la cabecera: a la derecha de los textos pinta un bosque muy
 * tenue sobre el fondo. Si no quedan al menos 60 px a la derecha, no se pinta.
 */
internal class CabeceraPanel(layout: BorderLayout) : JPanel(layout) {

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // El bosque empieza a la derecha del primer componente (los textos).
        val textos = components.firstOrNull() ?: return
        // Starts at least 40 px past the texts and never before 42% of the width. For example,
        // width 1000 with texts ending at 300 gives 420.
        val desde = maxOf(textos.x + textos.width + 40, (width * 0.42).toInt())
        if (desde < width - 60) {
            Bosque.pintar(g as Graphics2D, desde, 4, width - desde, height - 5, Tema.CORTEZA, 0.075f, 3L)
        }
    }
}
