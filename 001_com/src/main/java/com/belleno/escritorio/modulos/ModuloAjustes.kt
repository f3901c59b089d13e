/*
 * Builds the settings screen as a lazily created, scrollable column with an account card and a
 * language card. The account panel is constructed together with the module, but it is only asked
 * to mount itself through alMostrar. The language combo lists the labels in Idiomas.DISPONIBLES
 * and applies the chosen code at once through Idiomas.usar.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tarjeta
import com.belleno.escritorio.ui.Tema

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Ajustes de la instalación: el idioma del programa y la cuenta con la que se usa.
 */
class ModuloAjustes : Modulo {

    override val id = "ajustes"
    override val titulo = "Ajustes"
    override val descripcion = "El idioma del programa y la cuenta con la que se usa."
    override val grupo = Modulo.Grupo.UTILIDADES

    /**
     * The lazy block reads panelDeCuenta, which is declared further down. This works because the
     * block runs only on the first componente() call, after every property initializer has run.
     */
    private val componente: JComponent by lazy {
        val cuerpo = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            border = Tema.margen(20, 24, 24, 24)
        }
        cuerpo.add(seccion("Cuenta de BelleNo"))
        cuerpo.add(tarjeta(panelDeCuenta))
        cuerpo.add(Box.createVerticalStrut(20))
        cuerpo.add(seccion("Idioma del programa"))
        cuerpo.add(tarjeta(selectorDeIdioma()))
        cuerpo.add(Box.createVerticalGlue())

        JScrollPane(cuerpo).apply {
            border = null
            verticalScrollBar.unitIncrement = 16
        }
    }

    /** El panel se monta al entrar, no al abrir el programa. */
    private val panelDeCuenta = PanelCuenta()

    override fun componente(): JComponent = componente

    /**
     * Each call of alMostrar is forwarded straight to the account panel's montar.
     */
    override fun alMostrar() = panelDeCuenta.montar()

    private fun selectorDeIdioma(): JComponent {
        // DISPONIBLES holds pairs of a code and its display label. The combo's indexes match the
        // list's indexes, and the listener relies on that to find the code.
        val combo = JComboBox(Idiomas.DISPONIBLES.map { it.second }.toTypedArray()).apply {
            // Se sitúa donde está el vigente; si no aparece en la lista, en el primero.
            selectedIndex = Idiomas.DISPONIBLES
                .indexOfFirst { it.first == Idiomas.configurado }
                .coerceAtLeast(0)
            // A fixed width of 300 pixels with the height Swing computed keeps the combo the same
            // size whichever label is selected.
            preferredSize = Dimension(300, preferredSize.height)
            // selectedIndex is set before this listener is added, so building the combo does not
            // call Idiomas.usar. getOrNull turns the index -1 of an empty selection into a no-op.
            addActionListener {
                Idiomas.DISPONIBLES.getOrNull(selectedIndex)?.let { (codigo, _) ->
                    Idiomas.usar(codigo)
                }
            }
        }
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            // A left-aligned FlowLayout row keeps the combo at its preferred size instead of
            // letting BoxLayout widen it, and the overridden maximum height stops the row from
            // growing taller.
            add(object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
                override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
            }.apply {
                isOpaque = false
                alignmentX = Component.LEFT_ALIGNMENT
                add(combo)
            })
            add(Box.createVerticalStrut(12))
            add(Parrafo("El cambio se aplica al momento, sin cerrar el programa.").apply {
                alignmentX = Component.LEFT_ALIGNMENT
            })
            add(Box.createVerticalStrut(8))
            add(Parrafo(
                "Los nombres de las columnas de los archivos no se traducen: son el contrato " +
                    "del formato, y traducirlos impediría volver a importar lo exportado.",
            ).apply {
                alignmentX = Component.LEFT_ALIGNMENT
                foreground = Tema.TINTA_SUAVE
            })
        }
    }

    /**
     * The title sits in the WEST so it keeps its own width, and the wrapper never grows taller
     * than its preferred height inside the column.
     */
    private fun seccion(texto: String): JComponent =
        object : JPanel(BorderLayout()) {
            override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
        }.apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            border = Tema.margen(0, 0, 10, 0)
            add(Tema.titulo(texto, 13f).apply { alignmentX = Component.LEFT_ALIGNMENT }, BorderLayout.WEST)
        }

    /**
     * Wraps one component in a padded card inside a frame whose maximum height equals its
     * preferred height, so a BoxLayout column cannot stretch the card vertically.
     */
    private fun tarjeta(dentro: JComponent): JComponent {
        dentro.alignmentX = Component.LEFT_ALIGNMENT
        val tarjeta = Tarjeta(BorderLayout()).apply {
            border = Tema.margen(16, 18, 16, 18)
            add(dentro, BorderLayout.CENTER)
        }
        return object : JPanel(BorderLayout()) {
            override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
        }.apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(tarjeta, BorderLayout.CENTER)
        }
    }
}
