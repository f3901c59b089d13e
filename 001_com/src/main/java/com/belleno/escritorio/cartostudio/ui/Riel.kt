/*
 * Builds a fixed-width vertical strip with one button per Cajon, stacked top-down, and calls
 * alternar with that Cajon when its button is pressed. Each button paints its icon, a shortened
 * translated label and the open or hover highlight. It reads cajon.abierto only when painting, so
 * refrescar must be called after a toggle for the strip to show the new state.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Riel vertical de botones. Cada botón es una herramienta (un clic la
 * abre o la cierra).
 */
class Riel(
    private val cajones: List<Cajon>,
    private val alternar: (Cajon) -> Unit,
) : JPanel() {

    private val botones = cajones.map { BotonDeRiel(it) }

    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = Color(236, 232, 224)
        // first() throws if the list is empty. The first Cajon's side decides which edge gets the
        // 1-pixel line: DERECHA draws it on the left, IZQUIERDA on the right.
        val lado = cajones.first().lado
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(
                0, if (lado == Cajon.Lado.DERECHA) 1 else 0,
                0, if (lado == Cajon.Lado.IZQUIERDA) 1 else 0, Tema.LINEA),
            Tema.margen(8, 0, 8, 0),
        )
        preferredSize = Dimension(ANCHO, 0)
        // Each button is followed by a 4-pixel gap, and the final glue keeps the buttons packed at
        // the top.
        botones.forEach { add(it); add(Box.createVerticalStrut(4)) }
        add(Box.createVerticalGlue())
    }

    /** Repinta para reflejar qué herramientas están abiertas. */
    fun refrescar() = botones.forEach { it.repaint() }

    private inner class BotonDeRiel(val cajon: Cajon) : JComponent() {
        private var encima = false
        init {
            preferredSize = Dimension(ANCHO, 62)
            maximumSize = Dimension(ANCHO, 62)
            minimumSize = Dimension(ANCHO, 62)
            alignmentX = Component.CENTER_ALIGNMENT
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            toolTipText = cajon.titulo
            addMouseListener(object : java.awt.event.MouseAdapter() {
                // The toggle fires on press, not on release.
                override fun mousePressed(e: java.awt.event.MouseEvent) = alternar(cajon)
                override fun mouseEntered(e: java.awt.event.MouseEvent) { encima = true; repaint() }
                override fun mouseExited(e: java.awt.event.MouseEvent) { encima = false; repaint() }
            })
        }

        /**
         * The title is translated on every query, so the tooltip follows the current language.
         */
        override fun getToolTipText(): String = Idiomas.t(cajon.titulo)

        override fun paintComponent(g0: Graphics) {
            // Painting happens on a copy so the hints and font do not leak into the caller's
            // Graphics; the copy is disposed at the end.
            val g = g0.create() as Graphics2D
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            Tema.suavizarTexto(g)
            // Activa (abierta) o sobre el puntero → pill blanco.
            if (cajon.abierto || encima) {
                g.color = if (cajon.abierto) Color.WHITE else Color(255, 255, 255, 150)
                g.fillRoundRect(5, 2, width - 10, height - 4, 10, 10)
                if (cajon.abierto) { // indicador de abierta, del lado del cajón
                    g.color = Color(46, 94, 58)
                    // With width 72 the pill spans x 5 to 67, so the 3-pixel bar sits at 5 on the
                    // left or at 64 on the right.
                    val x = if (cajon.lado == Cajon.Lado.IZQUIERDA) 5 else width - 8
                    g.fillRoundRect(x, 10, 3, height - 20, 3, 3)
                }
            }
            val icono = Iconos.herramienta(cajon.icono, 24)
            // Centred horizontally: (72 - 24) / 2 = 24.
            icono.paintIcon(this, g, (width - 24) / 2, 8)
            g.font = fuente(cajon.abierto)
            g.color = Tema.TINTA
            val rotulo = rotulo(cajon.titulo)
            val fm = g.fontMetrics
            g.drawString(rotulo, (width - fm.stringWidth(rotulo)) / 2, 50)
            g.dispose()
        }
    }

    companion object {
        const val ANCHO = 72
        /** Rótulo corto que cabe bajo el icono. "Paletas de estilos" →
         * "Paletas"; se muestra completo en la info rápida. */
        fun rotulo(titulo: String): String {
            val t = Idiomas.t(titulo)
            // "Paletas de estilos" has 18 characters, over 11, so it becomes "Paletas". A long
            // title with no space is returned whole.
            return if (t.length > 11) t.substringBefore(' ') else t
        }
        fun fuente(negrita: Boolean): Font = Tema.fuente(10f, negrita)
    }
}
