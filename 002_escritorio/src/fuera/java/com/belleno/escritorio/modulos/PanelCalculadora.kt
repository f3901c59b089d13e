/*
 * A single-tree calculator panel. init lays out the labelled fields in a GridBagLayout, and the
 * button runs calcular. calcular parses DAP and height, picks a volume expression from the combo
 * or the free-text field, and evaluates it with CensoEngine.volumenTotal. It also computes basal
 * area and the diameter class, then writes everything as HTML into the result label.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.SelectorEspecie
import com.talbetec.calc.CensoEngine
import com.talbetec.data.CommercialSpeciesCatalog

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JPanel

/**
 * Calculadora de arbol unico: dado codigo de especie, DAP (cm) y altura (m),
 * evalua la ecuacion de volumen con el {@code CensoEngine}.
 */
class PanelCalculadora : JPanel(BorderLayout()) {

    private val especie = SelectorEspecie()
    private val dap = campo(8)
    private val altura = campo(8)
    /**
     * The combo's item positions must match the indices handled in the when inside calcular, so
     * reorder both together.
     */
    private val formula = JComboBox(
        arrayOf(
            "Volumen cilindrico, factor de forma 0.5   ->  0.7854*(D/100)^2*H*0.5",
            "Pino ocote                                ->  0.0000282*D^2*H-0.0094",
            "Formula propia (escribela abajo)"
        )
    )
    private val propia = campo(34)
    private val resultado = etiquetaResultado()

    init {
        val rejilla = JPanel(GridBagLayout()).apply { border = BorderFactory.createEmptyBorder(20, 20, 20, 20) }
        val c = GridBagConstraints().apply { insets = Insets(6, 6, 6, 6); anchor = GridBagConstraints.WEST }
        // fila is shared with the local linea function and is advanced once per row added.
        var fila = 0

        c.gridx = 0; c.gridy = fila; c.gridwidth = 2
        rejilla.add(Etiqueta("Calculo de un arbol").also { it.font = it.font.deriveFont(Font.BOLD, 15f) }, c)
        fila++

        fun linea(texto: String, componente: Component) {
            // gridwidth is reset to 1 because the title row above spans two columns.
            c.gridwidth = 1; c.gridx = 0; c.gridy = fila
            rejilla.add(Etiqueta(texto), c)
            c.gridx = 1; rejilla.add(componente, c); fila++
        }
        especie.preferredSize = Dimension(240, 28)
        linea("Especie:", especie)
        linea("DAP (cm):", dap)
        linea("Altura (m):", altura)
        linea("Ecuacion:", formula)
        linea("Formula propia:", propia)

        val boton = Boton("Calcular").also { it.addActionListener { calcular() } }
        c.gridx = 1; c.gridy = fila; rejilla.add(boton, c); fila++

        c.gridx = 0; c.gridy = fila; c.gridwidth = 2
        rejilla.add(resultado, c)

        propia.toolTipText = Idiomas.t("Variables D y H. Admite ^ ln log exp sqrt pi")
        add(rejilla, BorderLayout.NORTH)
        add(
            Etiqueta("<html><i>Usa el mismo motor de calculo que la aplicacion de campo. " +
                     "El area basal se calcula siempre; el volumen depende de la ecuacion elegida.</i></html>")
                .apply { border = BorderFactory.createEmptyBorder(0, 26, 20, 20) },
            BorderLayout.CENTER
        )
    }

    private fun calcular() {
        // A comma is accepted as the decimal separator, so "32,5" parses as 32.5.
        val d = dap.text.trim().replace(',', '.').toDoubleOrNull()
        val h = altura.text.trim().replace(',', '.').toDoubleOrNull()
        // Unparseable, zero or negative values stop the calculation before any formula is
        // evaluated.
        if (d == null || h == null || d <= 0 || h <= 0) {
            resultado.text = "Escribe un DAP y una altura validos."
            return
        }

        // The else branch covers the third item and also index -1 when nothing is selected; both
        // read the free-text formula.
        val expresion = when (formula.selectedIndex) {
            0 -> "0.7854*(D/100)^2*H*0.5"
            1 -> "0.0000282*D^2*H-0.0094"
            else -> propia.text.trim()
        }
        if (expresion.isBlank()) {
            resultado.text = "Escribe la formula propia."
            return
        }

        val arbol = CensoEngine.Especie("-", expresion)
        // Any exception thrown while evaluating, or a null result, shows the error message and
        // ends the calculation.
        val volumen = runCatching { CensoEngine.volumenTotal(d, h, arbol) }.getOrNull() ?: run {
            resultado.text = "No se pudo evaluar esa formula."
            return
        }
        // Basal area in m² from DAP in cm: for a DAP of 30, π/4 · 0.3² ≈ 0.0707.
        val basal = Math.PI / 4 * Math.pow(d / 100.0, 2.0)
        // Shows the catalog's scientific name when the code is found, otherwise the raw code, and
        // "arbol sin especie" when the code is blank.
        val nombre = CommercialSpeciesCatalog.detailOf(especie.codigo)?.scientificName
            ?: especie.codigo.ifBlank { "arbol sin especie" }
        resultado.text = ("<html>" + nombre +
            "<br>Volumen: %.4f m3 &nbsp;\u00b7&nbsp; Area basal: %.4f m2 &nbsp;\u00b7&nbsp; Clase diametrica: %d cm</html>")
            .format(volumen, basal, (kotlin.math.floor(d / 2.0) * 2).toInt())
    }
}
