package com.belleno.escritorio.ui

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * Selector de ecuación de volumen: un campo de texto con la fórmula y un botón
 * que abre el catálogo de ecuaciones.
 *
 * El campo es editable, así que la fórmula también puede escribirse a mano sin
 * elegirla del catálogo.
 */
class SelectorEcuacion(
    private val alCambiar: (EcuacionElegida) -> Unit = {}
) : JPanel(BorderLayout(4, 0)) {

    private val campo = JTextField()
    private val boton = Boton("...")

    /** La última ecuación elegida con el botón, o null si aún no se eligió ninguna. */
    var elegida: EcuacionElegida? = null
        // This is kept after later typing, so it may no longer match formula.
        private set

    /** Lo que hay en la caja ahora mismo, tal como lo escribió el investigador. */
    var formula: String
        get() = campo.text.trim()
        set(v) { campo.text = v }

    init {
        background = Tema.PANEL
        campo.toolTipText = Idiomas.t("Fórmula de volumen. Variables D en cm y H en m.")
        boton.toolTipText = Idiomas.t("Elegir del catálogo de ecuaciones o escribirla a mano")
        boton.preferredSize = Dimension(34, 28)
        boton.addActionListener {
            // The current text goes to the dialog; a null result, such as a cancel, changes
            // nothing.
            DialogoEcuaciones.elegir(this, campo.text.trim())?.let { fijar(it) }
        }
        add(campo, BorderLayout.CENTER)
        add(boton, BorderLayout.EAST)
    }

    private fun fijar(e: EcuacionElegida) {
        elegida = e
        campo.text = e.formula
        // el tooltip dice de dónde sale la fórmula: la cita del catálogo o
        // que se escribió a mano
        campo.toolTipText = if (e.esManual)
            Idiomas.t("Fórmula escrita a mano")
        else "${e.nombre} - ${e.delCatalogo?.citaCompleta ?: ""}"
        // Called only after a choice made with the button, never when typing or setting formula.
        alCambiar(e)
    }

}
