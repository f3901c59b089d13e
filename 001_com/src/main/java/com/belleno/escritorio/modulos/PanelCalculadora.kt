/*
 * Reads a diameter and a height, picks a volume expression from a fixed list or a typed one, and
 * has CensoEngine evaluate it. The grid is built once in init, with one GridBagConstraints moved
 * down row by row through linea. The Calcular button runs calcular, which checks the input, works
 * out basal area and diametric class itself, and writes an HTML summary into the result label.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.SelectorEspecie
import com.talbetec.calc.CensoEngine
import com.talbetec.data.CommercialSpeciesCatalog

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField

import kotlin.math.floor
import kotlin.math.pow

/** Calculadora rápida: mismo motor que usa la app de campo. */
class PanelCalculadora : JPanel(BorderLayout()) {

    private val especie = SelectorEspecie()
    private val dap = campo(8)
    private val altura = campo(8)
    // Ecuaciones de volumen disponibles; la última deja escribir una propia.
    private val formula = JComboBox(arrayOf(
        "Volumen cilíndrico, factor de forma 0.5   ->  0.7854*(D/100)^2*H*0.5",
        "Pino ocote                                ->  0.0000282*D^2*H-0.0094",
        "Fórmula propia (escríbela abajo)"
    ))
    /**
     * This field is read only when the third entry of formula is selected, and its text then
     * becomes the expression.
     */
    private val propia = campo(34)
    private val resultado = etiquetaResultado()

    init {
        val grilla = JPanel(GridBagLayout())
        grilla.border = BorderFactory.createEmptyBorder(20, 20, 20, 20)
        val c = GridBagConstraints().apply {
            insets = Insets(6, 6, 6, 6)
            anchor = GridBagConstraints.WEST
        }
        var fila = 0
        c.gridx = 0; c.gridy = fila; c.gridwidth = 2
        grilla.add(Etiqueta("Cálculo de un árbol").apply {
            font = font.deriveFont(Font.BOLD, 15f)
        }, c)
        // The title spans two columns, so gridwidth goes back to 1 before linea puts each label
        // and its field side by side.
        c.gridwidth = 1; fila++
        especie.preferredSize = Dimension(240, 28)
        fila = linea(c, fila, grilla, "Especie:", especie)
        fila = linea(c, fila, grilla, "DAP (cm):", dap)
        fila = linea(c, fila, grilla, "Altura (m):", altura)
        fila = linea(c, fila, grilla, "Ecuación:", formula)
        fila = linea(c, fila, grilla, "Fórmula propia:", propia)

        val boton = Boton("Calcular")
        boton.addActionListener { calcular() }
        c.gridx = 1; c.gridy = fila; grilla.add(boton, c); fila++
        c.gridx = 0; c.gridy = fila; c.gridwidth = 2
        grilla.add(resultado, c)

        propia.toolTipText = Idiomas.t("Variables D y H. Admite ^ ln log exp sqrt pi")
        add(grilla, BorderLayout.NORTH)
        add(Etiqueta("<html><i>Usa el mismo motor de cálculo que la aplicación de " +
            "campo. El área basal se calcula siempre; el volumen depende de la " +
            "ecuación elegida.</i></html>").apply {
            border = BorderFactory.createEmptyBorder(0, 26, 20, 20)
        }, BorderLayout.CENTER)
    }

    private fun calcular() {
        // Commas become dots, so "25,4" parses as 25.4. A missing, unparsable, zero or negative
        // value stops here with a message.
        val d = dap.text.trim().replace(',', '.').toDoubleOrNull()
        val h = altura.text.trim().replace(',', '.').toDoubleOrNull()
        if (d == null || h == null || d <= 0 || h <= 0) {
            resultado.text = "Escribe un DAP y una altura válidos.";
            return
        }
        val expresion = when (formula.selectedIndex) {
            // Indices 0 and 1 repeat the expressions written in the combo text, so changing one
            // entry means changing both places.
            0 -> "0.7854*(D/100)^2*H*0.5"
            1 -> "0.0000282*D^2*H-0.0094"
            else -> propia.text.trim()
        }
        if (expresion.isBlank()) {
            resultado.text = "Escribe la fórmula propia.";
            return
        }
        val ecu = CensoEngine.Especie("-", expresion)
        // getOrElse is inline, so the return inside it leaves calcular. Any exception from
        // evaluating the expression ends here with a message.
        val vol = runCatching { CensoEngine.volumenTotal(d, h, ecu) }.getOrElse {
            resultado.text = "No se pudo evaluar esa fórmula."; return
        }
        // This is the basal area in m2 from a DAP in cm. For d = 30 it is pi * 0.25 * 0.3^2 ≈
        // 0.0707.
        val ab = Math.PI * 0.25 * (d / 100.0).pow(2)
        val ficha = CommercialSpeciesCatalog.detailOf(especie.codigo)
        // It uses the catalog's scientific name when detailOf finds the code, otherwise the raw
        // code, or a fixed label when no species is chosen.
        val nombre = ficha?.scientificName
            ?: if (especie.codigo.isBlank()) "árbol sin especie" else especie.codigo
        // The diametric class rounds the DAP down to an even number: d = 37.8 gives floor(18.9) *
        // 2 = 36.
        resultado.text = String.format("<html>" + nombre +
            "<br>Volumen: %.4f m3 &nbsp;·&nbsp; Área basal: %.4f m2 &nbsp;·&nbsp; Clase diamétrica: %d cm</html>",
            vol, ab, (floor(d / 2) * 2).toInt())
    }

    /**
     * This puts the label in column 0 and the component in column 1 of row fila, and returns the
     * next row. GridBagLayout keeps its own copy of the constraints on each add, so reusing c
     * leaves earlier cells in place.
     */
    private fun linea(c: GridBagConstraints, fila: Int, grilla: JPanel, texto: String, campo: java.awt.Component): Int {
        c.gridx = 0; c.gridy = fila; grilla.add(Etiqueta(texto), c)
        c.gridx = 1; grilla.add(campo, c)
        return fila + 1
    }
}
