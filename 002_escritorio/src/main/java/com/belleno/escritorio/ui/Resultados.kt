/*
 * Builds a vertically scrolling results view to which callers append blocks one after another:
 * section headings, indicator cards, button rows, charts, read-only tables, formula cards, notes,
 * coloured notices and preformatted text. Each public builder creates its Swing components, sets
 * left alignment and usually a maximum height, and hands the block to agregar, which adds it to
 * the single Pila column inside the scroll pane. The column uses a Y-axis BoxLayout, so blocks
 * stack from the top in call order, and a block without a height cap could be stretched. limpiar
 * empties the column and alPrincipio scrolls back to the top, so a refresh is typically limpiar, a
 * series of builder calls, then alPrincipio.
 */
package com.belleno.escritorio.ui

import com.talbetec.data.Aviso
import com.talbetec.data.Gravedad

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.Rectangle

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.Scrollable
import javax.swing.table.DefaultTableModel

/**
 * Área de resultados. Una pila vertical de bloques; cada uno se alinea a la izquierda, toma todo el
 * ancho útil y tiene tamaño preferido explícito, para que BoxLayout los empaquete desde arriba sin
 * estirarlos a la altura de la ventana.
 */
class Resultados : JPanel(BorderLayout()) {

    /** Los bloques que se alinean a la izquierda implementan esto (BoxLayout compara por alineación). */
    private fun interface JComponentAlineado { fun alinear() }

    /**
     * Selects the colour of the left bar that aviso draws; AVISO is the default level.
     */
    enum class Nivel { CORRECTO, AVISO, ERROR }

    /**
     * Columna vertical con anchura de scroll: toma el ancho disponible de la ventana y la altura que
     * necesite. Así el contenido nunca se queda a media ventana ni se empuja hacia el centro.
     */
    private class Pila : JPanel(), Scrollable {
        override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
        /**
         * Gives an 18 px step per unit and 120 px per block; the scroll pane's own unit increment
         * below uses the same 18.
         */
        override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int) = 18
        override fun getScrollableBlockIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int) = 120
        /**
         * Returning true keeps the column exactly as wide as the viewport, so blocks must fit the
         * width. Returning false for height lets the column grow taller than the viewport and
         * scroll vertically.
         */
        override fun getScrollableTracksViewportWidth() = true   // sin scroll horizontal
        override fun getScrollableTracksViewportHeight() = false
    }

    /**
     * Holds every block added through agregar, in insertion order.
     */
    private val pila = Pila().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = Tema.FONDO
        border = Tema.margen(4, 18, 18, 18)
    }
    private val desplaza = JScrollPane(pila).apply {
        border = null
        verticalScrollBar.unitIncrement = 18
        // The outer view never scrolls sideways; a table that needs horizontal scrolling gets it
        // from its own scroll pane inside its block.
        horizontalScrollBarPolicy = javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
    }

    init {
        add(desplaza, BorderLayout.CENTER)
        background = Tema.FONDO
    }

    fun limpiar() {
        // removeAll alone does not refresh the screen. revalidate recomputes the column height and
        // with it the scroll range, and repaint clears the old pixels.
        pila.removeAll()
        pila.revalidate()
        pila.repaint()
    }

    /** Vuelve a la parte alta de los resultados. */
    fun alPrincipio() {
        revalidate()
        // The reset is deferred so it runs after the pending revalidation has resized the column,
        // and therefore applies to the new scroll range.
        javax.swing.SwingUtilities.invokeLater { desplaza.verticalScrollBar.value = 0 }
    }

    /** Añade un bloque alineado a la izquierda que se estira al ancho útil. */
    private fun agregar(c: Component) {
        // Components implementing JComponentAlineado adjust themselves first. Panels and labels
        // then get left alignment, because a Y-axis BoxLayout offsets children whose alignmentX
        // differs.
        if (c is JComponentAlineado) c.alinear()
        (c as? JPanel)?.alignmentX = LEFT_ALIGNMENT
        (c as? JLabel)?.alignmentX = LEFT_ALIGNMENT
        // Blocks are appended at the end, so they appear in the order the builder methods are
        // called.
        pila.add(c)
    }

    // ---- Bloques ----

    fun seccion(titulo: String, descripcion: String? = null) {
        val bloque = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            alignmentX = LEFT_ALIGNMENT
            border = Tema.margen(18, 0, 6, 0)
        }
        val t = Etiqueta(titulo, true).apply {
            font = Tema.conSeparacion(Tema.fuente(11.5f, Tema.Peso.FUERTE), 0.09)
            foreground = Tema.TINTA
            alignmentX = LEFT_ALIGNMENT
        }
        bloque.add(t)
        if (descripcion != null) {
            val d = Parrafo(descripcion).apply {
                font = Tema.fuente(12.5f, Tema.Peso.NORMAL)
                foreground = Tema.TINTA_SUAVE
                alignmentX = LEFT_ALIGNMENT
                border = Tema.margen(4, 0, 0, 0)
            }
            bloque.add(d)
        }
        val linea = JPanel().apply {
            background = Tema.LINEA_SUAVE
            // A maximum height of 1 keeps the BoxLayout from stretching the rule vertically, while
            // the unlimited width lets it span the block.
            maximumSize = Dimension(Integer.MAX_VALUE, 1)
            alignmentX = LEFT_ALIGNMENT
        }
        bloque.add(Box.createVerticalStrut(8))
        bloque.add(linea)
        agregar(bloque)
    }

    fun indicadores(vararg pares: Pair<String, String>) {
        // With no pairs, nothing is added at all, not even the strip's margins.
        if (pares.isEmpty()) return

        // Las tarjetas se reparten en una sola fila mientras entran, y en varias filas cuando el
        // panel es estrecho.

        val tarjetas = pares.map { (titulo, valor) ->
            JPanel(BorderLayout()).apply {
                background = Tema.PANEL
                border = Tema.tarjeta()
                val t = Etiqueta("<html>${titulo.uppercase()}</html>").apply {
                    font = Tema.conSeparacion(Tema.fuente(10f, Tema.Peso.MEDIA), 0.11)
                    foreground = Tema.TINTA_SUAVE
                    verticalAlignment = JLabel.TOP
                }
                // El valor se encoge dentro de la tarjeta si no cabe a tamaño normal.
                val v = ValorQueCabe(valor)
                // Si igualmente no entra, la etiqueta y la cifra completas al pasar el cursor.
                toolTipText = "${Idiomas.t(titulo)}: $valor"
                // The value label gets the same tooltip, since it covers most of the card and
                // would otherwise show none.
                v.toolTipText = toolTipText
                add(t, BorderLayout.NORTH)
                add(v, BorderLayout.CENTER)
            }
        }

        // A single title longer than 15 characters switches every row of the strip to 96 px
        // instead of 84.
        val conRotulosLargos = pares.any { (titulo) -> titulo.length > 15 }
        agregar(TiraDeIndicadores(tarjetas, conRotulosLargos))
    }

    /**
     * El valor de una tarjeta, encogido solo si su anchura no permite el tamaño normal. El margen evita
     * pegarse al borde; el mínimo evita reducir hasta ilegible un número muy largo.
     */
    private class ValorQueCabe(private val texto: String) : JLabel(texto) {
        /**
         * These are the bounds, in points, between which paintComponent searches for a size that
         * fits.
         */
        private val CUERPO_MAXIMO = 19f
        private val CUERPO_MINIMO = 11f

        init {
            font = Tema.conSeparacion(Tema.fuente(CUERPO_MAXIMO, Tema.Peso.FUERTE), -0.01)
            foreground = Tema.TINTA
        }

        override fun paintComponent(g: java.awt.Graphics) {
            // Usable width inside the insets, minus 2 px so the text does not touch the edge.
            val disponible = width - insets.left - insets.right - 2
            var cuerpo = CUERPO_MAXIMO
            var f: java.awt.Font = Tema.conSeparacion(Tema.fuente(cuerpo, Tema.Peso.FUERTE), -0.01)
            // The size drops 0.5 pt at a time from 19 until the text fits or 11 is reached, so
            // there are at most 16 reductions. The search also stops when the width is zero or
            // negative, as before the first layout, so the full size is kept then.
            while (cuerpo > CUERPO_MINIMO && getFontMetrics(f).stringWidth(texto) > disponible && disponible > 0) {
                cuerpo -= 0.5f
                f = Tema.conSeparacion(Tema.fuente(cuerpo, Tema.Peso.FUERTE), -0.01)
            }
            // The chosen font is stored before the superclass paints, so the label draws with it.
            // The search reruns on every paint, so a resize picks a new size.
            font = f
            super.paintComponent(g)
        }
    }

    /** Indicadores que reparten el ancho y, si es preciso, pasan a varias filas. */
    private class TiraDeIndicadores(
        private val tarjetas: List<JPanel>,
        private val rotulosLargos: Boolean
    ) : JPanel(GridLayout(1, 1, 10, 10)) {

        /**
         * Column count of the grid currently built; it starts at 0, so the first reacomodar always
         * builds the grid.
         */
        private var columnasPintadas = 0

        init {
            background = Tema.FONDO
            alignmentX = LEFT_ALIGNMENT
            border = Tema.margen(12, 0, 4, 0)
            reacomodar()
        }

        private val ANCHO_COMODO get() = 152

        /**
         * Re-checks the column count on every layout pass, before the grid places its children, so
         * a width change regroups the cards.
         */
        override fun doLayout() {
            reacomodar()
            super.doLayout()
        }

        /** Cuántas columnas caben en el ancho actual, sin pasarse de las tarjetas que hay. */
        private fun columnasQueCaben(): Int {
            // Before the strip has a width, 620 px is assumed. Each card needs ANCHO_COMODO plus a
            // 10 px gap except the last, hence the +10 on both sides: (620+10)/(152+10) = 3. The
            // result is clamped to 1..min(cards, 4).
            val ancho = if (width > 0) width else 620
            return ((ancho + 10) / (ANCHO_COMODO + 10)).coerceIn(1, minOf(tarjetas.size, 4))
        }

        private fun reacomodar() {
            val columnas = columnasQueCaben()
            // An unchanged column count means nothing is rebuilt, so doLayout does not remove and
            // re-add the cards or queue a revalidate on every pass.
            if (columnas == columnasPintadas) return
            columnasPintadas = columnas
            removeAll()
            // Ceiling division: 5 cards in 3 columns give (5+2)/3 = 2 rows.
            val filas = (tarjetas.size + columnas - 1) / columnas
            layout = GridLayout(filas, columnas, 10, 10)
            tarjetas.forEach(::add)

            val altoFila = if (rotulosLargos) 96 else 84
            // Rows times row height, plus 10 px gaps between rows, plus 16 px. For example, 2 rows
            // of 84 give 168+10+16 = 194. This cap stops the parent BoxLayout from stretching the
            // strip.
            maximumSize = Dimension(Integer.MAX_VALUE, filas * altoFila + (filas - 1) * 10 + 16)
            // The parent must lay out again to honour the new height; deferred so it runs after
            // the current layout pass.
            javax.swing.SwingUtilities.invokeLater { revalidate() }
            repaint()
        }
    }

    fun acciones(vararg botones: JButton) {
        if (botones.isEmpty()) return
        // Buttons flow left with 8 px gaps. The maximum height is pinned to the preferred height
        // so the BoxLayout does not stretch the row vertically.
        val fila = object : JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0)) {
            override fun getMaximumSize() = Dimension(Integer.MAX_VALUE, preferredSize.height)
        }.apply {
            background = Tema.FONDO
            border = Tema.margen(2, 0, 8, 0)
            alignmentX = LEFT_ALIGNMENT
        }
        botones.forEach(fila::add)
        agregar(fila)
    }

    fun grafico(g: Grafico, alto: Int = 300) {
        // The chart prefers 560 px but can shrink to 240 px in narrow windows. Its frame's maximum
        // height is alto plus 16 px, which caps vertical stretching.
        g.preferredSize = Dimension(560, alto)
        g.minimumSize = Dimension(240, alto)
        g.alignmentX = LEFT_ALIGNMENT
        val marco = object : JPanel(BorderLayout()) {
            override fun getMaximumSize() = Dimension(Integer.MAX_VALUE, alto + 16)
        }.apply {
            background = Tema.FONDO
            border = Tema.margen(10, 0, 6, 0)
            alignmentX = LEFT_ALIGNMENT
            add(g, BorderLayout.CENTER)
        }
        agregar(marco)
    }

    fun graficos(g: Array<Grafico>, alto: Int = 260) {
        if (g.isEmpty()) return
        // One row with one equal-width cell per chart, 12 px apart.
        val fila = object : JPanel(GridLayout(1, g.size, 12, 0)) {
            override fun getMaximumSize() = Dimension(Integer.MAX_VALUE, alto + 16)
        }.apply {
            background = Tema.FONDO
            border = Tema.margen(10, 0, 6, 0)
            alignmentX = LEFT_ALIGNMENT
        }
        // Each chart prefers 280 px and may shrink to 180 px.
        g.forEach { it.preferredSize = Dimension(280, alto); it.minimumSize = Dimension(180, alto) }
        g.forEach(fila::add)
        agregar(fila)
    }

    /**
     * Tabla con anchos de columna ajustados al contenido; si las columnas no caben en el ancho
     * disponible, aparece la barra de desplazamiento horizontal.
     */
    fun tabla(columnas: List<String>, filas: List<List<Any?>>, decimales: Map<Int, Int> = emptyMap(), totales: List<Any?>? = null, altoMaximo: Int = 320) {
        // The model starts with the headers and no rows, and every cell is read-only.
        val modelo = object : DefaultTableModel(columnas.toTypedArray(), 0) {
            override fun isCellEditable(row: Int, column: Int) = false
        }
        // Each cell is turned into text once, and the same strings feed both the model and the
        // width estimate.
        val formateadas = filas.map { fila ->
            fila.mapIndexed { i, v -> formatear(v, decimales[i]) }.toTypedArray()
        }
        formateadas.forEach(modelo::addRow)
        val tabla = object : JTable(modelo) {
            // Solo sigue el ancho del viewport mientras las columnas caben; si no, se ensancha y
            // aparece la barra de desplazamiento horizontal.
            override fun getScrollableTracksViewportWidth() =
                parent?.let { preferredSize.width <= it.width } ?: true
        }.also { Tema.tabla(it) }

        // Dragging a column border resizes the columns to its right to absorb the change.
        tabla.autoResizeMode = JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS
        ajustarAnchos(tabla, columnas, formateadas)
        // Allows 26 px per data row plus one for the header, plus 8, capped at altoMaximo. For
        // example, 3 rows give 26×4+8 = 112, while 20 rows give 554, which is cut to 320 by
        // default.
        val alto = minOf(altoMaximo, 26 * (filas.size + 1) + 8)

        // The preferred width of 100 is small, and the unbounded maximum width lets the BoxLayout
        // widen the pane to the column.
        val desplaza = object : JScrollPane(tabla) {
            override fun getPreferredSize() =
                // La barra horizontal ocupa altura: hay que contarla o el scroll vertical la tapa.
                Dimension(100, alto + (horizontalScrollBar?.let { if (it.isVisible) it.preferredSize.height else 0 } ?: 0))
            // Capping the maximum height at the preferred height keeps the BoxLayout from
            // stretching the table.
            override fun getMaximumSize() = Dimension(Integer.MAX_VALUE, preferredSize.height)
        }.apply {
            alignmentX = LEFT_ALIGNMENT
            border = javax.swing.BorderFactory.createLineBorder(Tema.LINEA)
        }
        val contenedor = JPanel(BorderLayout()).apply {
            background = Tema.FONDO
            alignmentX = LEFT_ALIGNMENT
            border = Tema.margen(10, 0, 2, 0)
            add(desplaza, BorderLayout.CENTER)
        }
        if (totales != null) {
            // Pie con los totales de cada columna que tenga valor.
            val pie = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0)).apply {
                background = Tema.REALCE
                border = javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createMatteBorder(0, 1, 1, 1, Tema.LINEA),
                    Tema.margen(6, 8, 6, 8)
                )
            }
            // Blank totals leave empty strings between the five-space separators, which creates
            // runs of ten or more spaces. The regex shrinks every run of two or more spaces to
            // five, and trim removes them at the edges. For example, totals [null, 10, null, 5]
            // for columns A–D give "B: 10     D: 5". Missing positions count as null.
            val texto = columnas.indices.joinToString("     ") { i ->
                val v = formatear(totales.getOrNull(i), decimales[i])
                if (v.isBlank()) "" else "${Idiomas.t(columnas[i])}: $v"
            }.replace(Regex(" {2,}"), "     ").trim()
            pie.add(JLabel(texto).apply { font = Tema.fuente(12.5f, true); foreground = Tema.TINTA })
            contenedor.add(pie, BorderLayout.SOUTH)
        }
        agregar(contenedor)
    }

    /** Ancho preferido de cada columna según su contenido (cabecera + celdas muestreadas). */
    private fun ajustarAnchos(tabla: JTable, columnas: List<String>, filas: List<Array<String>>) {
        // Width is estimated at 8 px per character, with 12 px of padding for the header and 22 px
        // for cells, sampling only the first 80 rows. For example, a header "Total" gives 52 and a
        // cell "1,234.56" gives 86, so both the preferred and minimum widths are 86. A lone
        // 3-character header gives 36, which becomes a preferred width of 70 and a minimum of 54.
        for (c in columnas.indices) {
            var ancho = 12 + columnas[c].length * 8
            for (fila in filas.take(80)) ancho = maxOf(ancho, 22 + (fila.getOrNull(c)?.length ?: 0) * 8)
            val col = tabla.columnModel.getColumn(c)
            col.preferredWidth = ancho.coerceIn(70, 700)
            col.minWidth = ancho.coerceIn(54, 700)
        }
    }

    /**
     * Null becomes empty text, and with no decimals requested the value's toString is used.
     * Numbers get fixed decimals with grouping in the default locale. Other values have commas
     * turned into points before parsing, so "3,5" with 2 decimals gives "3.50", while "1,234" is
     * read as 1.234. Unparseable text is returned unchanged.
     */
    private fun formatear(v: Any?, decimales: Int?): String = when {
        v == null -> ""
        decimales == null -> v.toString()
        v is Number -> "%,.${decimales}f".format(v.toDouble())
        else -> v.toString().replace(',', '.').toDoubleOrNull()?.let { "%,.${decimales}f".format(it) } ?: v.toString()
    }

    fun formula(titulo: String, expresion: String, explicacion: String? = null, fuente: String? = null) {
        // The card's maximum height equals its preferred height, so it does not stretch however
        // many optional lines it holds.
        val bloque = object : JPanel() {
            override fun getMaximumSize() = Dimension(Integer.MAX_VALUE, preferredSize.height)
        }.apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.PANEL
            border = Tema.tarjeta()
            alignmentX = LEFT_ALIGNMENT
        }
        bloque.add(Etiqueta(titulo).apply {
            font = Tema.fuente(11.5f, true)
            foreground = Tema.TINTA_SUAVE
            alignmentX = LEFT_ALIGNMENT
        })
        // The expression is set in bold 14-point monospaced type.
        bloque.add(Parrafo.de(expresion, Tema.TINTA, java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 14)).apply {
            alignmentX = LEFT_ALIGNMENT
            border = Tema.margen(6, 0, 4, 0)
        })
        if (explicacion != null) bloque.add(Parrafo.de(explicacion, Tema.TINTA_SUAVE, Tema.fuente(12f)).apply {
            alignmentX = LEFT_ALIGNMENT
        })
        if (fuente != null) bloque.add(Parrafo.de("Fuente: $fuente", Tema.TINTA_SUAVE, Tema.fuente(11f)).apply {
            alignmentX = LEFT_ALIGNMENT
            border = Tema.margen(4, 0, 0, 0)
        })
        // Ocupar el ancho del bloque para quedar alineado con el resto.
        val envoltorio = JPanel(BorderLayout()).apply {
            background = Tema.FONDO
            alignmentX = LEFT_ALIGNMENT
            border = Tema.margen(10, 0, 2, 0)
            add(bloque, BorderLayout.CENTER)
        }
        agregar(envoltorio)
    }

    /**
     * A plain paragraph in the soft ink colour with a 10 px top margin and no frame.
     */
    fun nota(texto: String) {
        agregar(Parrafo.de(texto, Tema.TINTA_SUAVE, Tema.fuente(12.5f)).apply {
            alignmentX = LEFT_ALIGNMENT
            border = Tema.margen(10, 0, 2, 0)
        })
    }

    fun aviso(texto: String, nivel: Nivel = Nivel.AVISO) {
        // The level chooses the colour of the 4 px left bar drawn by the matte border.
        val color = when (nivel) {
            Nivel.CORRECTO -> Tema.CORRECTO
            Nivel.AVISO -> Tema.AVISO
            Nivel.ERROR -> Tema.ERROR
        }
        val fila = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            alignmentX = LEFT_ALIGNMENT
            border = javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createMatteBorder(0, 4, 0, 0, color),
                Tema.margen(8, 10, 8, 10)
            )
            add(Parrafo.de(texto, Tema.TINTA, Tema.fuente(12.5f)), BorderLayout.CENTER)
        }
        val envoltorio = JPanel(BorderLayout()).apply {
            background = Tema.FONDO
            alignmentX = LEFT_ALIGNMENT
            border = Tema.margen(8, 0, 2, 0)
            add(fila, BorderLayout.CENTER)
        }
        agregar(envoltorio)
    }

    /**
     * Adds one framed notice per Aviso, in list order; an empty list adds nothing.
     */
    fun avisos(lista: List<Aviso>) {
        for (a in lista) {
            // GRAVE uses the error colour, REVISAR the warning colour and NOTA the success colour.
            val color = when (a.gravedad) {
                Gravedad.GRAVE -> Tema.ERROR
                Gravedad.REVISAR -> Tema.AVISO
                Gravedad.NOTA -> Tema.CORRECTO
            }
            val fila = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                background = Tema.PANEL
                alignmentX = LEFT_ALIGNMENT
                border = javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createMatteBorder(0, 4, 0, 0, color),
                    Tema.margen(8, 10, 8, 10)
                )
            }
            fila.add(Parrafo.de(a.titulo, Tema.TINTA, Tema.fuente(12.5f, Tema.Peso.MEDIA)).apply { alignmentX = LEFT_ALIGNMENT })
            // A blank detail is skipped, so a notice can show only its title.
            if (a.detalle.isNotBlank()) {
                fila.add(Parrafo.de(a.detalle, Tema.TINTA_SUAVE, Tema.fuente(12.5f)).apply {
                    alignmentX = LEFT_ALIGNMENT
                    border = Tema.margen(4, 0, 0, 0)
                })
            }
            val envoltorio = JPanel(BorderLayout()).apply {
                background = Tema.FONDO
                alignmentX = LEFT_ALIGNMENT
                border = Tema.margen(8, 0, 2, 0)
                add(fila, BorderLayout.CENTER)
            }
            agregar(envoltorio)
        }
    }

    /** Bloque de texto monoespaciado con scroll propio. */
    fun preformateado(texto: String, altoMaximo: Int = 240) {
        // The area is read-only, so the text can be selected but not changed.
        val area = javax.swing.JTextArea(texto).apply {
            isEditable = false
            font = java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12)
            background = Tema.PANEL
            border = Tema.margen(8, 10, 8, 10)
        }
        val desplaza = JScrollPane(area).apply {
            alignmentX = LEFT_ALIGNMENT
            border = javax.swing.BorderFactory.createLineBorder(Tema.LINEA)
            val lineas = texto.count { it == '\n' }
            // Allows 18 px per line plus two lines of room, capped at altoMaximo: 3 newlines give
            // 90 px, and no newline gives 36. Longer text scrolls inside this pane.
            val alto = minOf(altoMaximo, 18 * (lineas + 2))
            maximumSize = Dimension(Integer.MAX_VALUE, alto)
            preferredSize = Dimension(100, alto)
        }
        val envoltorio = JPanel(BorderLayout()).apply {
            background = Tema.FONDO
            alignmentX = LEFT_ALIGNMENT
            border = Tema.margen(10, 0, 2, 0)
            add(desplaza, BorderLayout.CENTER)
        }
        agregar(envoltorio)
    }
}
