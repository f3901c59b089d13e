/*
 * Builds the census toolbars: barra lays buttons left-aligned in a wrapping flow, with the theme
 * background and a bottom separator. botonCenso makes a button with a tooltip that runs its
 * callback.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Tema

import java.awt.FlowLayout

import javax.swing.JButton
import javax.swing.JPanel

/** Una barra de accion del censo. */
internal fun barra(vararg botones: JButton): JPanel = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
    background = Tema.PANEL
    border = Tema.separadorInferior()
    botones.forEach(::add)
}

fun botonCenso(texto: String, ayuda: String, accion: () -> Unit): Boton =
    Boton(texto).apply {
        toolTipText = ayuda
        addActionListener { accion() }
    }
