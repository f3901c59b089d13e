/*
 * Shows one row per layer, with a type icon beside a checkbox labelled with the layer's name,
 * translated type and element count, checked when its id is in the given set. Callers read the
 * checked ids or register a change callback.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JPanel

/** Casillas con icono por cada capa. */
class ListaDeCapas(capas: List<CapaCarto>, marcadas: Set<String>) : JPanel() {
    val casillas = capas.map { c ->
        c to JCheckBox(
            "${c.nombre}  (${Idiomas.t(c.tipo.nombre)}, ${c.numeroDeElementos})",
            marcadas.contains(c.id),
        )
    }

    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = Tema.PANEL
        casillas.forEach { (c, casilla) ->
            casilla.icon = null
            casilla.isOpaque = false
            val fila = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                isOpaque = false
                add(Etiqueta().apply { icon = Iconos.deTipo(c.tipo) })
                add(casilla)
                alignmentX = LEFT_ALIGNMENT
            }
            add(fila)
        }
    }

    fun elegidas(): List<String> = casillas.filter { it.second.isSelected }.map { it.first.id }

    /**
     * Each call adds another listener to every checkbox, so registering twice runs the callback
     * twice per click.
     */
    fun alCambiar(o: () -> Unit) = casillas.forEach { it.second.addActionListener { o() } }
}
