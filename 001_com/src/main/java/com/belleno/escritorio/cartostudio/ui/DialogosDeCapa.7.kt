package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.EstilosRapidos
import com.belleno.escritorio.ui.Casilla
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Tema

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.RowFilter
import javax.swing.ScrollPaneConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableRowSorter
import kotlin.jvm.internal.Ref

/**
 * Diálogos de capa.
 *
 * Contiene la tabla de atributos (selección sincronizada con el mapa) y
 * el editor de símbolo con su galería de estilos rápidos.
 */
object DialogosDeCapa {

    /** Aplica el filtro de la tabla (texto en vivo + "solo selección"). */
    fun tablaFiltrar(
        buscar: JTextField,
        estudio: Estudio,
        capa: Ref.ObjectRef<CapaCarto>,
        soloElegidos: Casilla,
        sorter: TableRowSorter<*>,
    ) {
        val texto = buscar.text.trim()
        // Blank or whitespace-only text means no text filter. Otherwise the text is escaped, so it
        // matches literally and case-insensitively in any column.
        val filtroTexto: RowFilter<AbstractTableModel, Int>? = if (texto.isEmpty()) null
        else RowFilter.regexFilter("(?i)" + Regex.escape(texto))

        val elegidos = estudio.elementosElegidos.de(capa.element.id)
        val filtroSoloElegidos: RowFilter<AbstractTableModel, Int>? =
            if (!soloElegidos.isSelected) null
            else object : RowFilter<AbstractTableModel, Int>() {
                /**
                 * With a TableRowSorter the identifier is the model row index, so this compares
                 * against the chosen model indices, whatever the current sort.
                 */
                override fun include(entry: Entry<out AbstractTableModel, out Int>): Boolean =
                    entry.identifier in elegidos
            }

        // Both filters must pass when both are active. A null filter shows every row.
        val combinado: RowFilter<AbstractTableModel, Int>? = when {
            filtroTexto != null && filtroSoloElegidos != null ->
                RowFilter.andFilter(listOf(filtroTexto, filtroSoloElegidos))
            filtroTexto != null -> filtroTexto
            filtroSoloElegidos != null -> filtroSoloElegidos
            else -> null
        }
        // The sorter arrives star-projected, so it must be cast before a typed row filter can be
        // assigned.
        @Suppress("UNCHECKED_CAST")
        (sorter as TableRowSorter<AbstractTableModel>).rowFilter = combinado
    }

    /** Refleja en la tabla (en VISTA) los elementos elegidos del mapa
     *  (selección desde el lienzo). */
    fun tablaMarcarLoElegido(
        sincronizando: Ref.BooleanRef,
        tabla: JTable,
        estudio: Estudio,
        capa: Ref.ObjectRef<CapaCarto>,
        modelo: AbstractTableModel,
    ) {
        // The flag stays true for the whole rebuild, and the finally resets it even if a selection
        // call throws.
        sincronizando.element = true
        try {
            tabla.clearSelection()
            for (f in estudio.elementosElegidos.de(capa.element.id)) {
                // Chosen indices at or beyond the model's row count are skipped.
                if (f < modelo.rowCount) {
                    // Rows hidden by the current filter convert to -1 and are left unselected.
                    val v = tabla.convertRowIndexToView(f)
                    if (v >= 0) tabla.addRowSelectionInterval(v, v)
                }
            }
        } finally {
            sincronizando.element = false
        }
    }

    /**
     * Editor de símbolo de una capa. Arriba, la **galería de estilos
     * rápidos**; a la izquierda, la muestra viva; en el centro, el
     * formulario con los controles de la clase geométrica. Cada cambio
     * llama al callback una única vez.
     */
    class EditorDeEstilo(
        private val clase: Geometria.Clase,
        inicial: EstiloDeElemento,
        private val alCambiar: (EstiloDeElemento) -> Unit,
    ) : JPanel(BorderLayout(10, 8)) {

        var estilo: EstiloDeElemento = inicial
            private set

        private val muestra = Muestra(clase, inicial, 60)
        private val formulario = JPanel(GridBagLayout())
        private val gc = GridBagConstraints().apply {
            insets = Insets(3, 3, 3, 6)
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
        }
        private var fila = 0

        init {
            isOpaque = false
            formulario.isOpaque = false
            rellenar()

            // Galería de estilos rápidos: cada clic aplica el estilo elegido
            // sobre el actual y rehace el formulario.
            val galeria = GaleriaDeEstilos(clase) { preset ->
                cambiar(EstilosRapidos.aplicar(estilo, preset, clase))
                rellenar()
            }
            val pestana = JPanel(BorderLayout(0, 4)).apply {
                isOpaque = false
                add(Etiqueta("Estilos rápidos").apply { font = Tema.fuente(12f, true) }, BorderLayout.NORTH)
                add(
                    JScrollPane(galeria).apply {
                        border = BorderFactory.createLineBorder(Tema.LINEA)
                        preferredSize = Dimension(560, 176)
                        verticalScrollBar.unitIncrement = 24
                        // Only vertical scrolling is offered for the gallery.
                        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                    },
                    BorderLayout.CENTER,
                )
            }
            add(pestana, BorderLayout.NORTH)

            add(muestra, BorderLayout.WEST)
            add(JScrollPane(formulario).apply {
                border = null
                isOpaque = false
                viewport.isOpaque = false
                verticalScrollBar.unitIncrement = 20
            }, BorderLayout.CENTER)
        }

        /**
         * The style and preview are updated before the callback runs, so the callback already sees
         * the new value in estilo.
         */
        private fun cambiar(n: EstiloDeElemento) {
            estilo = n
            muestra.estilo = n
            muestra.repaint()
            alCambiar(n)
        }

        /**
         * The label goes in column 0 with no extra width, and the control in column 1 takes all
         * spare width. The shared constraints are overwritten on each call, and fila advances one
         * row per field.
         */
        private fun campo(rotulo: String, c: JComponent) {
            gc.gridx = 0; gc.gridy = fila; gc.weightx = 0.0
            formulario.add(Etiqueta(rotulo), gc)
            gc.gridx = 1; gc.weightx = 1.0
            formulario.add(c, gc)
            fila++
        }

        private fun casilla(
            rotulo: String, valor: Boolean, alCambiar: (Boolean) -> Unit,
        ) {
            val c = Casilla("", valor).apply {
                isOpaque = false
                addActionListener { alCambiar(isSelected) }
            }
            campo(rotulo, c)
        }

        private fun colorOpcional(
            rotulo: String,
            valor: Color?,
            porDefecto: Color,
            alCambiar: (Color?) -> Unit,
        ) {
            // This holds the last color even while the checkbox is off, so turning it back on
            // restores that color. With no initial color it starts at porDefecto.
            var actual = Ref.ObjectRef<Color>().apply { element = (valor ?: porDefecto) }
            val usar = Casilla("", valor != null).apply { isOpaque = false }
            val b = DialogosDeCapa.botonColor(rotulo, actual.element) { c ->
                actual.element = c
                // Picking a color turns the option on and reports the color.
                usar.isSelected = true
                alCambiar(c)
            }
            // Turning the checkbox off reports null, and turning it on reports the held color.
            usar.addActionListener { alCambiar(if (usar.isSelected) actual.element else null) }
            val fila = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                isOpaque = false
                add(usar)
                add(b)
            }
            campo(rotulo, fila)
        }
    }
}
