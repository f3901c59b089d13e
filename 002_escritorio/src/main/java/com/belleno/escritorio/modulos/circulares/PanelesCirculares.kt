package com.belleno.escritorio.modulos.circulares

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Tema

import java.awt.FlowLayout

import javax.swing.JButton
import javax.swing.JPanel

/** Barra superior de un panel: las acciones de la seleccion van en una fila, envolviendo. */
internal fun barra(vararg botones: JButton): JPanel =
    JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
        background = Tema.PANEL
        // The flow layout wraps, so on a narrow panel the buttons move to extra rows.
        border = Tema.separadorInferior()
        botones.forEach { add(it) }
    }

fun boton(texto: String, ayuda: String, accion: () -> Unit): Boton =
    Boton(texto).apply {
        toolTipText = ayuda
        // accion runs on every click. The tooltip carries the longer explanation.
        addActionListener { accion() }
    }
