package com.belleno.escritorio.ui

import java.awt.BasicStroke
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.GeneralPath
import java.awt.geom.Line2D

import javax.swing.JComponent
import javax.swing.JPasswordField

/**
 * doc propósito: botón ojo reutilizable para ver la contraseña mientras se captura. Cada clic
 * alterna entre mostrarla y enmascararla. No escribe rastro persistente: sólo alterna el
 * `echoChar` del campo en memoria.
 */
class OjoDeContrasena(private val campo: JPasswordField) : JComponent() {

    /** doc propósito: carácter de enmascarado original del campo. */
    private val puntoDeSerie = campo.echoChar
    /**
     * Starts masked, using the echo char the field had when this was built.
     */
    private var abierto = false

    init {
        preferredSize = Dimension(30, 26)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = "Ensena la contrasena mientras la miras"
        addMouseListener(object : MouseAdapter() {
            // Toggles on press, not on a full click.
            override fun mousePressed(e: MouseEvent) = alternar()
        })
    }

    /** doc propósito: indica si la contraseña está visible. */
    fun estaAbierto(): Boolean = abierto

    /** doc propósito: alterna entre enmascarado y visible sobre el campo en memoria. */
    fun alternar() {
        abierto = !abierto
        // An echo char of zero makes the password field show plain text. Masking restores the
        // captured char, not a default.
        campo.echoChar = if (abierto) 0.toChar() else puntoDeSerie
        repaint()
    }

    /** doc propósito: vuelve al estado enmascarado. */
    fun tapar() {
        abierto = false
        campo.echoChar = puntoDeSerie
        repaint()
    }

    /**
     * Tooltip text is translated on each request. The init assignment still registers the
     * component for tooltips.
     */
    override fun getToolTipText(): String? = Idiomas.t(if (abierto) "Vuelve a taparla" else "Ensena la contrasena mientras la miras")

    override fun paintComponent(g: Graphics) {
        // Drawing on a copy keeps the hints and stroke off the caller's Graphics. The copy is
        // disposed at the end.
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = if (abierto) Tema.CORTEZA else Tema.TINTA_SUAVE
        g2.stroke = BasicStroke(1.4f)
        val ancho = 20.0
        val alto = 12.0
        // Centers a 20x12 eye. At the preferred 30x26 this gives x=5, y=7.
        val x = (width - ancho) / 2
        val y = (height - alto) / 2
        val ojo = GeneralPath().apply {
            moveTo(x, y + alto / 2)
            quadTo(x + ancho / 2, y - alto / 2, x + ancho, y + alto / 2)
            quadTo(x + ancho / 2, y + alto * 1.5, x, y + alto / 2)
        }
        g2.draw(ojo)
        g2.fill(Ellipse2D.Double(x + ancho / 2 - 2.6, y + alto / 2 - 2.6, 5.2, 5.2))
        // The slash marks the masked state.
        if (!abierto) g2.draw(Line2D.Double(x + 1.0, y + alto + 2.0, x + ancho - 1.0, y - 2.0))
        g2.dispose()
    }
}
