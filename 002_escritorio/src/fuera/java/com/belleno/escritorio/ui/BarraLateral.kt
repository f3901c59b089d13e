/*
 * Builds a side navigation panel from a list of modules: a brand block on top, then for each group
 * a header label followed by one clickable row per module. Rows are stored by module id, so that
 * seleccionar can update every row's active state and then pass the chosen module to the alElegir
 * callback. A row calls seleccionar when pressed, so clicks and calls from outside take the same
 * path. Each row paints its own rounded background for hover and for the active state.
 */
package com.belleno.escritorio.ui

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/** Navegación lateral: una entrada por módulo, agrupadas por [Modulo.Grupo]. */
class BarraLateral(
    private val modulos: List<Modulo>,
    private val alElegir: (Modulo) -> Unit,
) : PanelCorteza() {

    /**
     * Insertion-ordered map from module id to its row. If two modules share an id, the map keeps
     * only the last row, while both rows stay in the panel.
     */
    private val entradas = LinkedHashMap<String, EntradaModulo>()
    /**
     * Last id given to seleccionar, recorded even when no row has that id.
     */
    private var activo: String? = null

    init {
        layout = BorderLayout()
        preferredSize = Dimension(214, 0)
        minimumSize = Dimension(180, 0)

        val lista = JPanel()
        lista.layout = BoxLayout(lista, BoxLayout.Y_AXIS)
        lista.isOpaque = false
        lista.border = Tema.margen(10, 0, 10, 0)

        // Groups appear in the declaration order of Modulo.Grupo, not in the order of modulos, and
        // modules keep their list order within a group. A group with no modules gets no header and
        // no spacer.
        for (grupo in Modulo.Grupo.entries) {
            val delGrupo = modulos.filter { it.grupo == grupo }
            if (delGrupo.isEmpty()) continue
            lista.add(cabeceraGrupo(grupo.etiqueta))
            for (modulo in delGrupo) {
                val entrada = EntradaModulo(modulo)
                entradas[modulo.id] = entrada
                lista.add(entrada)
            }
            lista.add(Box.createVerticalStrut(8))
        }
        // The glue takes up leftover height, so the rows stay packed at the top instead of
        // spreading out.
        lista.add(Box.createVerticalGlue())

        add(marca(), BorderLayout.NORTH)
        add(lista, BorderLayout.CENTER)
    }

    private fun marca(): JPanel {
        val panel = JPanel(BorderLayout())
        panel.isOpaque = false
        panel.border = Tema.margen(20, 22, 16, 16)
        val nombre = Etiqueta("BelleNo")
        nombre.font = Tema.fuente(17.5f, true)
        nombre.foreground = Color.WHITE
        val tipo = Etiqueta("Desktop Professional")
        tipo.font = Tema.conSeparacion(Tema.fuente(9.5f, Tema.Peso.MEDIA), 0.12)
        tipo.foreground = Tema.RESINA
        panel.add(nombre, BorderLayout.NORTH)
        panel.add(tipo, BorderLayout.SOUTH)
        return panel
    }

    private fun cabeceraGrupo(texto: String): JLabel {
        val etiqueta = Etiqueta(texto, true)
        etiqueta.font = Tema.conSeparacion(Tema.fuente(9.5f, Tema.Peso.MEDIA), 0.14)
        etiqueta.foreground = Tema.paleta.rotuloLateral
        etiqueta.border = Tema.margen(14, 22, 7, 16)
        etiqueta.alignmentX = Component.LEFT_ALIGNMENT
        // Unbounded width with a 26 px height cap stops BoxLayout from stretching the header
        // vertically. LEFT_ALIGNMENT matches the rows so that every child lines up on the same
        // edge.
        etiqueta.maximumSize = Dimension(Int.MAX_VALUE, 26)
        return etiqueta
    }

    /** Marca [id] como activo y entrega el módulo al selector. */
    fun seleccionar(id: String) {
        activo = id
        // Every row is updated, which clears the previously active one. With an unknown id all
        // rows end up inactive, and the early return below skips the callback.
        for ((clave, entrada) in entradas) {
            entrada.marcarActivo(clave == id)
        }
        val modulo = entradas[id] ?: return
        alElegir(modulo.modulo)
    }

    /** Una fila de la navegación: título, fondo al pasar el ratón y franja del activo. */
    private inner class EntradaModulo(val modulo: Modulo) : JPanel(BorderLayout()) {
        private val etiqueta = Etiqueta(modulo.titulo)
        private var elRatonEncima = false
        private var esElActivo = false

        init {
            isOpaque = false
            maximumSize = Dimension(Int.MAX_VALUE, 34)
            preferredSize = Dimension(214, 34)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            alignmentX = Component.LEFT_ALIGNMENT
            toolTipText = modulo.descripcion

            etiqueta.font = Tema.fuente(13f)
            etiqueta.foreground = Tema.LATERAL_TEXTO
            etiqueta.border = Tema.margen(0, 22, 0, 12)
            etiqueta.horizontalAlignment = SwingConstants.LEFT
            add(etiqueta, BorderLayout.CENTER)

            addMouseListener(object : MouseAdapter() {
                // A press on a row that is already active still runs the alElegir callback again.
                override fun mousePressed(e: MouseEvent) = seleccionar(modulo.id)
                override fun mouseEntered(e: MouseEvent) { elRatonEncima = true; repaint() }
                override fun mouseExited(e: MouseEvent) { elRatonEncima = false; repaint() }
            })
        }

        // La descripción se traduce al idioma actual.
        override fun getToolTipText(): String? = Idiomas.t(modulo.descripcion)

        /**
         * The highlight is drawn before super.paintComponent so that the label is painted over it;
         * the row is non-opaque, so super does not fill over the highlight.
         */
        override fun paintComponent(g: Graphics) {
            if (esElActivo || elRatonEncima) {
                // Drawing on a copy keeps the antialiasing hint and colour from leaking into later
                // painting; the copy is released below.
                val arco = g.create() as Graphics2D
                arco.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                arco.color = if (esElActivo) Tema.CORTEZA_ACTIVO else Tema.CORTEZA_ALTA
                // Insets of 10 px on the left, 8 px on the right and 1 px on top and bottom; a
                // 214×34 row gets a 196×32 highlight.
                arco.fillRoundRect(10, 1, width - 18, height - 2, 9, 9)
                if (esElActivo) {
                    arco.color = Tema.RESINA
                    // Accent strip 3 px wide at the highlight's left edge; in a 34 px row it runs
                    // from y 7 with a height of 20.
                    arco.fillRoundRect(10, 7, 3, height - 14, 3, 3)
                }
                arco.dispose()
            }
            super.paintComponent(g)
        }

        fun marcarActivo(si: Boolean) {
            esElActivo = si
            etiqueta.foreground = if (si) Color.WHITE else Tema.LATERAL_TEXTO
            etiqueta.font = Tema.fuente(13f, si)
            repaint()
        }
    }
}
