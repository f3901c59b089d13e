package com.belleno.escritorio.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.LayoutManager
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Panel de trabajo a varias columnas con barra de scroll horizontal, asi el contenido se
 * desplaza a lo ancho en una ventana pequena.
 *
 * Las tarjetas son JComponent reales y se anaden tal cual. Lo propio es [DisposicionColumnas],
 * que decide dos repartos:
 *
 *  - Reparto de lo que SOBRA: sin columnas marcadas como crecientes, todo lo que sobra va a la
 *    ultima columna. Con alguna marcada, crecen solo las marcadas y las demas se quedan en su ancho.
 *  - Reparto de lo que FALTA: bajar el ancho de la ventana NO comprime las tarjetas por debajo de
 *    su ancho minimo, se desplaza.
 */
class Columnas : JPanel(BorderLayout()) {

    private val definiciones = mutableListOf<Definicion>()
    private val tira = JPanel()

    private val desplaza: JScrollPane = JScrollPane(tira).apply {
        border = null
        // El scroll HORIZONTAL siempre visible; el vertical nunca.
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
        verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER
        horizontalScrollBar.unitIncrement = 40
        horizontalScrollBar.blockIncrement = 240
        // Un trazo sobre la barra la separa de las tarjetas.
        horizontalScrollBar.border = BorderFactory.createMatteBorder(1, 0, 0, 0, Tema.LINEA)
    }

    init {
        background = Tema.FONDO
        tira.layout = DisposicionColumnas()
        tira.background = Tema.LINEA
        add(desplaza, BorderLayout.CENTER)
    }

    /**
     * Anade una columna.
     *
     * @param anchoInicial el ancho al que arranca la columna, aun sin espacio para todas.
     * @param anchoMinimo el menor ancho util: por debajo NO se comprime, se desplaza.
     * @param crece si lo que sobra de ancho va a esta columna.
     */
    fun columna(
        titulo: String,
        explicacion: String? = null,
        contenido: JComponent,
        acciones: List<Component> = emptyList(),
        crece: Boolean = false,
        anchoInicial: Int = 280,
        anchoMinimo: Int = 240,
    ): Columnas {
        val tarjeta = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            // Un unico trazo a la derecha separa las columnas: cuatro lados darian un recuadro.
            border = BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.LINEA)
        }

        val cabecera = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(12, 14, 10, 14))
        }
        cabecera.add(Etiqueta(titulo, true).apply {
            font = Tema.fuente(11f, true); foreground = Tema.TINTA_SUAVE
        }, BorderLayout.NORTH)
        if (explicacion != null) {
            cabecera.add(Etiqueta("<html>$explicacion</html>").apply {
                font = Tema.fuente(12f); foreground = Tema.TINTA_SUAVE
                border = Tema.margen(4, 0, 0, 0)
            }, BorderLayout.CENTER)
        }
        tarjeta.add(cabecera, BorderLayout.NORTH)
        tarjeta.add(contenido, BorderLayout.CENTER)

        if (acciones.isNotEmpty()) {
            // Con mas de dos acciones se colocan en rejilla: de dos en dos, o todas en una fila
            // si la columna es ancha.
            val porFila = if (anchoMinimo >= 500) acciones.size else 2
            val pie = if (acciones.size > 2) JPanel(GridLayout(0, porFila, 5, 5)) else JPanel(FlowLayout(FlowLayout.LEFT, 6, 0))
            pie.background = Tema.PANEL
            pie.border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(8, 8, 8, 8))
            acciones.forEach(pie::add)
            tarjeta.add(pie, BorderLayout.SOUTH)
        }

        // Layout works from definiciones, not from the strip's children. A card added to the strip
        // without a matching entry here is never positioned.
        definiciones += Definicion(tarjeta, anchoInicial, anchoMinimo, crece)
        tira.add(tarjeta)
        return this
    }

    /**
     * Revalidates after the columns are added, so the layout runs with the full list.
     */
    fun montar(): Columnas { tira.revalidate(); return this }

    private data class Definicion(
        val tarjeta: JPanel, val anchoPreferido: Int, val anchoMinimo: Int, val crece: Boolean,
    )

    /**
     * Reparte el ancho disponible entre las columnas; lo que no cabe se desplaza.
     */
    private inner class DisposicionColumnas : LayoutManager {
        override fun addLayoutComponent(nombre: String?, comp: Component?) {}
        override fun removeLayoutComponent(comp: Component?) {}

        /**
         * The fixed heights leave the real height to the viewport, because vertical scrolling is
         * off.
         */
        override fun preferredLayoutSize(padre: Container): Dimension =
            Dimension(definiciones.sumOf { maxOf(it.anchoPreferido, it.anchoMinimo) }, 600)

        override fun minimumLayoutSize(padre: Container): Dimension =
            Dimension(definiciones.sumOf { it.anchoMinimo }, 200)

        override fun layoutContainer(padre: Container) {
            if (definiciones.isEmpty()) return
            // Se mide el VIEWPORT, no la tira: la tira es precisamente lo que se sale por la derecha.
            val disponible = desplaza.viewport.width.takeIf { it > 0 } ?: padre.width
            val alto = desplaza.viewport.height.takeIf { it > 0 } ?: padre.height
            // Each column starts at the larger of its initial and minimum width, so margen below
            // is never negative.
            val anchos = IntArray(definiciones.size) { maxOf(definiciones[it].anchoMinimo, definiciones[it].anchoPreferido) }

            var sobra = disponible - anchos.sum()
            if (sobra > 0) {
                // Columns marked as growing share the surplus, and with none marked the last
                // column takes all of it. Example: a surplus of 141 over two growing columns gives
                // each one 70.
                val queCrecen = definiciones.indices.filter { definiciones[it].crece }.ifEmpty { listOf(definiciones.size - 1) }
                val reparto = sobra / queCrecen.size
                queCrecen.forEach { anchos[it] += reparto; sobra -= reparto }
                // Integer division leaves a remainder (1 in the example above). The last growing
                // column takes it, so the widths add up exactly to the viewport width.
                anchos[queCrecen.last()] += sobra
            } else if (sobra < 0) {
                // Falta espacio: se estrecha hasta el minimo, pero NO por debajo — de ahi la barra.
                var falta = -sobra
                // Narrows from the rightmost column leftwards, each one down to its minimum at
                // most. If every column reaches its minimum, falta stays positive, the total
                // exceeds the viewport and the strip scrolls.
                for (i in definiciones.indices.reversed()) {
                    if (falta <= 0) break
                    val margen = anchos[i] - definiciones[i].anchoMinimo
                    val quita = minOf(margen, falta)
                    anchos[i] -= quita; falta -= quita
                }
            }

            var x = 0
            definiciones.forEachIndexed { i, d -> d.tarjeta.setBounds(x, 0, anchos[i], alto); x += anchos[i] }
            val totalNuevo = anchos.sum()
            // Solo si cambio de verdad: tocar el tamano en cada pasada volveria a disparar
            // validaciones en cascada.
            if (tira.preferredSize.width != totalNuevo || tira.preferredSize.height != alto) tira.preferredSize = Dimension(totalNuevo, alto)
        }
    }

}
