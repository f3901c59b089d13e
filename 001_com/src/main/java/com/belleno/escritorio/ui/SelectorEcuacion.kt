/*
 * Pairs a formula text field with a button that opens DialogoEcuaciones.elegir, seeded with the
 * field's trimmed text. A non-null choice goes through fijar, which records it in elegida, writes
 * its formula into the field, sets the tooltip and calls alCambiar. Typing directly in the field
 * changes formula but neither updates elegida nor calls alCambiar.
 */
package com.belleno.escritorio.ui

import com.belleno.escritorio.cartostudio.ui.Iconos
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * El campo de fórmula de volumen más su botón de catálogo.
 *
 * Cada lugar que lo usa le da su propio manejador para cuando cambia la fórmula.
 */
class SelectorEcuacion(
    private val alCambiar: (EcuacionElegida) -> Unit = {},
) : JPanel(BorderLayout(4, 0)) {

    private val campo = JTextField()
    private val boton = Boton()
    var elegida: EcuacionElegida? = null
        private set

    var formula: String
        get() = campo.text.trim()
        set(v) { campo.text = v }

    init {
        boton.icon = Iconos.herramienta("lupa", 16)
        background = Tema.PANEL
        campo.toolTipText = Idiomas.t("Fórmula de volumen. Variables D en cm y H en m.")
        boton.toolTipText = Idiomas.t("Elegir del catálogo de ecuaciones o escribirla a mano")
        boton.preferredSize = Dimension(34, 28)
        boton.addActionListener {
            // A null result leaves the field and elegida unchanged.
            DialogoEcuaciones.elegir(this, campo.text.trim())?.let { fijar(it) }
        }

        add(campo, BorderLayout.CENTER)
        add(boton, BorderLayout.EAST)
    }

    private fun fijar(e: EcuacionElegida) {
        elegida = e
        campo.text = e.formula
        // Catalog choices show the name and full citation, with an empty citation when delCatalogo
        // is null.
        campo.toolTipText = if (e.esManual) Idiomas.t("Fórmula escrita a mano")
            else "${e.nombre} - ${e.delCatalogo?.citaCompleta ?: ""}"
        alCambiar(e)
    }
}
