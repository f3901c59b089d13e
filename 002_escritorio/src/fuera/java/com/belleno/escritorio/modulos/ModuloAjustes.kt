/*
 * Builds the settings screen: a scrollable column with a section for the account panel and a
 * section for choosing the interface language. The whole view is built on the first call to
 * componente() and cached, so later calls return the same scroll pane. The account panel is
 * created once with the module, and alMostrar calls montar on that same instance. Choosing a
 * language passes the key paired with the shown name to Idiomas.usar. The helpers seccion and
 * tarjeta wrap content in panels capped at their preferred height.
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
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Ajustes del programa: el idioma de la interfaz y la cuenta con la que se
 * usa.
 *
 * Lo que no se traduce: las columnas de los archivos que se exportan o
 * importan. Son el CONTRATO del formato, y traducirlas impediria volver a
 * importar lo exportado.
 */
class ModuloAjustes : Modulo {

    override val id = "ajustes"
    override val titulo = "Ajustes"
    override val descripcion = "El idioma del programa y la cuenta con la que se usa."
    override val grupo = Modulo.Grupo.UTILIDADES

    /**
     * Stays null until componente() first runs, then holds the scroll pane that every later call
     * returns.
     */
    private var componente: JComponent? = null
    private val panelDeCuenta = PanelCuenta()

    override fun alMostrar() {
        panelDeCuenta.montar()
    }

    override fun componente(): JComponent {
        // Returns the cached view, so the panels and the combo listener are never built twice.
        componente?.let { return it }

        val cuerpo = JPanel()
        cuerpo.layout = BoxLayout(cuerpo, BoxLayout.Y_AXIS)
        cuerpo.background = Tema.FONDO
        cuerpo.border = Tema.margen(20, 24, 24, 24)

        cuerpo.add(seccion("Cuenta de Nubeval"))
        cuerpo.add(tarjeta(panelDeCuenta))

        cuerpo.add(Box.createVerticalStrut(20))
        cuerpo.add(seccion("Idioma del programa"))
        cuerpo.add(tarjeta(selectorDeIdioma()))

        // Glue takes up any extra height, so both sections stay packed at the top instead of being
        // spread apart.
        cuerpo.add(Box.createVerticalGlue())

        val raiz = JScrollPane(cuerpo)
        raiz.border = null
        // Scrolls 16 pixels per wheel or arrow step, since the default unit increment is very
        // small.
        raiz.verticalScrollBar.unitIncrement = 16
        componente = raiz
        return raiz
    }

    // -- el selector de idioma -----------------------------------------

    private fun selectorDeIdioma(): JComponent {
        val caja = JPanel()
        caja.layout = BoxLayout(caja, BoxLayout.Y_AXIS)
        caja.isOpaque = false

        // BoxLayout on the Y axis grows children up to their maximum size, so capping the height
        // at the preferred height lets the row widen but keeps it at its natural height.
        val fila = object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
            override fun getMaximumSize(): Dimension =
                Dimension(Int.MAX_VALUE, preferredSize.height)
        }.apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
        }
        // Shows the second element of each DISPONIBLES pair, so combo index i always matches
        // DISPONIBLES[i].
        val combo = JComboBox(Idiomas.DISPONIBLES.map { it.second }.toTypedArray())
        val indice = Idiomas.DISPONIBLES.indexOfFirst { it.first == Idiomas.configurado }
        // indexOfFirst gives -1 when the configured key is not in the list, and coercing it
        // selects index 0. The index is set before the listener is added, so this initial
        // selection does not call Idiomas.usar.
        combo.selectedIndex = indice.coerceAtLeast(0)
        combo.preferredSize = Dimension(300, combo.preferredSize.height)
        combo.addActionListener {
            // getOrNull skips index -1, which the combo reports when nothing is selected.
            val elegido = Idiomas.DISPONIBLES.getOrNull(combo.selectedIndex) ?: return@addActionListener
            Idiomas.usar(elegido.first)
        }
        fila.add(combo)

        val aviso = Parrafo("El cambio se aplica al momento, sin cerrar el programa.")
        aviso.alignmentX = Component.LEFT_ALIGNMENT

        val contrato = Parrafo(
            "Los nombres de las columnas de los archivos no se traducen: son " +
                "el contrato del formato, y traducirlos impediria volver a " +
                "importar lo exportado."
        )
        contrato.alignmentX = Component.LEFT_ALIGNMENT
        contrato.foreground = Tema.TINTA_SUAVE

        caja.add(fila)
        caja.add(Box.createVerticalStrut(12))
        caja.add(aviso)
        caja.add(Box.createVerticalStrut(8))
        caja.add(contrato)
        return caja
    }

    // -- armazón -------------------------------------------------------

    private fun seccion(texto: String): JComponent {
        val etiqueta: JLabel = Tema.titulo(texto, 13f)
        etiqueta.alignmentX = Component.LEFT_ALIGNMENT
        return object : JPanel(BorderLayout()) {
            override fun getMaximumSize(): Dimension =
                Dimension(Int.MAX_VALUE, preferredSize.height)
        }.apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            border = Tema.margen(0, 0, 10, 0)
            add(etiqueta, BorderLayout.WEST)
        }
    }

    /**
     * Pads the content inside a Tarjeta, and the outer panel keeps the card from being stretched
     * taller than its content.
     */
    private fun tarjeta(dentro: JComponent): JComponent {
        dentro.alignmentX = Component.LEFT_ALIGNMENT
        val tarjeta = Tarjeta(BorderLayout()).apply {
            border = Tema.margen(16, 18, 16, 18)
            add(dentro, BorderLayout.CENTER)
        }
        return object : JPanel(BorderLayout()) {
            override fun getMaximumSize(): Dimension =
                Dimension(Int.MAX_VALUE, preferredSize.height)
        }.apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(tarjeta, BorderLayout.CENTER)
        }
    }
}
