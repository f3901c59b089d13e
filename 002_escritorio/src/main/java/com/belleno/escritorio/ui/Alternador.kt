/*
 * Two toggle buttons share a `ButtonGroup`, so only one stays selected. Each click reports through
 * `alCambiar`: true for the left button, false for the right.
 */
package com.belleno.escritorio.ui

import java.awt.FlowLayout
import javax.swing.ButtonGroup
import javax.swing.JPanel

/**
 * Dos píldoras contiguas que alternan entre dos opciones.
 */
class Alternador(
    izquierdaTexto: String,
    derechaTexto: String,
    private val alCambiar: (Boolean) -> Unit,
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    private val botonIzq = Interruptor(izquierdaTexto, true)
    private val botonDer = Interruptor(derechaTexto)

    init {
        background = Tema.PANEL
        val grupo = ButtonGroup()
        grupo.add(botonIzq)
        grupo.add(botonDer)

        botonIzq.addActionListener { alCambiar(true) }
        botonDer.addActionListener { alCambiar(false) }

        listOf(botonIzq, botonDer).forEach {
            it.font = Tema.fuente(12.5f, true)
            it.putClientProperty("JButton.buttonType", "toolBarButton")
        }

        add(botonIzq)
        add(botonDer)
    }

    /** Selecciona la opción derecha y avisa del cambio. */
    fun mostrarDerecha() {
        botonDer.isSelected = true
        // Setting `isSelected` does not fire action listeners, so the callback is called directly
        // to keep the caller in step.
        alCambiar(false)
    }
}
