/*
 * Builds a form on a GridBagLayout by adding components in call order while tracking the current
 * row and the slot within it. Each row has four cells. A field takes a label cell and a component
 * cell, so two plain fields share a row, while titles, notes, blocks and wide fields span the row.
 * One constraints object is reused for every add, so each method sets what it needs and then
 * restores the default insets and a gridwidth of one.
 */
package com.belleno.escritorio.ui

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

class Formulario {
    val panel = JPanel(GridBagLayout())
    /**
     * GridBagLayout stores a copy of the constraints on each add, so changing c afterwards leaves
     * components already added where they are.
     */
    private val c = GridBagConstraints()
    private var fila = 0
    /**
     * Slot 0 or 1 in the current row; campo maps it to cells 0-1 or 2-3.
     */
    private var columna = 0

    init {
        panel.background = Tema.PANEL
        panel.border = Tema.margen(18, 20, 18, 20)
        c.insets = Insets(5, 0, 5, 12)
        c.anchor = GridBagConstraints.WEST
        c.fill = GridBagConstraints.HORIZONTAL
    }

    /** Envuelve el panel en un desplazamiento vertical, sin barra horizontal. */
    fun conDesplazamiento(): JScrollPane {
        val contenedor = JPanel(BorderLayout())
        contenedor.background = Tema.PANEL
        // Placing it at NORTH keeps the form at its preferred height at the top instead of
        // stretching it to the viewport.
        contenedor.add(panel, BorderLayout.NORTH)
        return JScrollPane(contenedor).apply {
            border = null
            verticalScrollBar.unitIncrement = 24
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }
    }

    /**
     * Only a half-filled row is closed, so a full row, which already reset columna to 0, leaves no
     * empty row behind.
     */
    private fun saltarLinea() { if (columna != 0) { fila++; columna = 0 } }

    fun titulo(texto: String) {
        saltarLinea()
        c.gridx = 0; c.gridy = fila; c.gridwidth = 4; c.weightx = 1.0
        c.insets = Insets(if (fila == 0) 0 else 18, 0, 8, 0)
        val t = Etiqueta(texto, true)
        t.font = Tema.fuente(10.5f, true)
        t.foreground = Tema.TINTA_SUAVE
        t.border = BorderFactory.createCompoundBorder(
            Tema.separadorInferior(), Tema.margen(0, 0, 5, 0))
        panel.add(t, c)
        c.insets = Insets(5, 0, 5, 12); c.gridwidth = 1; fila++
    }

    /** Campo con etiqueta. La descripción va en la punta del mouse y, si `ayudaVisible`, también
     *  debajo. `ancho = 2` ocupa toda la fila. */
    fun campo(etiqueta: String, componente: JComponent, ayuda: String,
              ancho: Int = 1, ayudaVisible: Boolean = false) {
        if (ancho == 2) saltarLinea()
        val gx = columna * 2
        c.gridx = gx; c.gridy = fila; c.weightx = 0.0; c.gridwidth = 1
        val rotulo = Etiqueta(etiqueta)
        rotulo.font = Tema.fuente(12.5f)
        rotulo.foreground = Tema.TINTA
        rotulo.toolTipText = Idiomas.t(ayuda)
        panel.add(rotulo, c)

        c.gridx = gx + 1; c.weightx = 1.0; c.gridwidth = if (ancho == 2) 3 else 1
        componente.toolTipText = Idiomas.t(ayuda)
        componente.preferredSize = Dimension(if (ancho == 2) 420 else 180, 30)
        panel.add(componente, c)
        c.gridwidth = 1

        // A wide field ends its row; a narrow one fills slot 0 and then slot 1, after which the
        // next row starts.
        if (ancho == 2) { fila++; columna = 0 } else { columna++; if (columna == 2) { columna = 0; fila++ } }

        if (ayudaVisible) {
            // Help text needs its own row, so after a field in slot 0 the slot beside it stays
            // empty.
            saltarLinea()
            c.gridx = 1; c.gridy = fila; c.gridwidth = 3; c.weightx = 1.0
            c.insets = Insets(0, 0, 8, 12)
            panel.add(Texto.parrafo(ayuda, Tema.TINTA_SUAVE, 11.5f), c)
            c.insets = Insets(5, 0, 5, 12); c.gridwidth = 1
            fila++
        }
    }

    fun nota(texto: String, color: Color = Tema.TINTA_SUAVE) {
        saltarLinea()
        c.gridx = 0; c.gridy = fila; c.gridwidth = 4; c.weightx = 1.0
        panel.add(Texto.parrafo(texto, color, 11.5f), c)
        c.gridwidth = 1; fila++
    }

    fun bloque(componente: JComponent, alto: Int = 0) {
        saltarLinea()
        c.gridx = 0; c.gridy = fila; c.gridwidth = 4; c.weightx = 1.0
        if (alto > 0) componente.preferredSize = Dimension(560, alto)
        panel.add(componente, c)
        c.gridwidth = 1; fila++
    }
}
