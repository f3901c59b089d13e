/*
 * Builds the toolbar panels and tooltip buttons used by the module's sheets. barra lays out
 * buttons left-aligned in a wrapping flow with a bottom separator.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Tema

import java.awt.FlowLayout

import javax.swing.JButton
import javax.swing.JPanel

// Piezas chicas del modulo que usan varias hojas.

internal fun barra(vararg botones: JButton): JPanel = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
    background = Tema.PANEL
    border = Tema.separadorInferior()
    for (b in botones) add(b)
}

fun boton(texto: String, ayuda: String, accion: () -> Unit): Boton =
    Boton(texto).apply {
        toolTipText = ayuda
        // Each click runs accion, which takes no event argument.
        addActionListener { accion() }
    }
