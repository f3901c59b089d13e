/*
 * Swing panel that searches a species catalog off the event thread and shows the matches in a
 * table. Typing restarts a short debounce timer, while combo changes and the clear button search
 * at once. Each search cancels the previous worker, matches codes from a text search, then filters
 * full details by family and genus. Back on the event thread, it refreshes the table and counter,
 * selects the first row and reports it through alSeleccionar. The filter combos are filled once,
 * on the first search after the catalog is loaded, and a double-click hands the row to
 * alConfirmar.
 */
package com.belleno.escritorio.ui

import com.talbetec.data.CommercialSpeciesCatalog
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.AbstractTableModel

/**
 * Buscador de especies hecho con Swing: busca en vivo en el catalogo,
 * se filtra por familia y genero, y al confirmar devuelve el detalle
 * completo.
 */
class BuscadorEspecies(
    private val alSeleccionar: (CommercialSpeciesCatalog.SpeciesDetail?) -> Unit = {},
    private val alConfirmar: (CommercialSpeciesCatalog.SpeciesDetail) -> Unit = {}
) : JPanel(BorderLayout()) {

    private val busqueda = JTextField(26)
    private val familia = JComboBox(arrayOf(TODAS))
    private val genero = JComboBox(arrayOf(TODOS))
    internal val contador = Etiqueta(" ")
    internal val modelo = ModeloEspecies()
    val tabla = JTable(modelo)

    // Single-shot 220 ms timer; each keystroke restarts it, so typing "abc" quickly yields one
    // search 220 ms after the last key.
    private val retardo = Timer(220) { lanzar() }.apply { isRepeats = false }
    // Current search, kept so a newer one can cancel it before it overwrites the table with stale
    // results.
    private var trabajo: SwingWorker<List<CommercialSpeciesCatalog.SpeciesDetail>, Unit>? = null
    // Set as soon as the filter loader starts, not when it ends, so the combos are filled at most
    // once.
    private var filtrosCargados = false

    /** Modelo de la tabla: las especies encontradas. */
    internal class ModeloEspecies : AbstractTableModel() {
        private val columnas = arrayOf(
            "Codigo", "Nombre cientifico", "Nombre comun", "Genero", "Especie", "Familia"
        )
        /**
         * Only mostrar replaces the rows, so every change is paired with fireTableDataChanged.
         */
        var filas: List<CommercialSpeciesCatalog.SpeciesDetail> = emptyList()
            private set

        fun mostrar(nuevas: List<CommercialSpeciesCatalog.SpeciesDetail>) {
            filas = nuevas
            fireTableDataChanged()
        }

        override fun getRowCount() = filas.size
        override fun getColumnCount() = columnas.size
        override fun getColumnName(columna: Int) = columnas[columna]
        override fun isCellEditable(fila: Int, columna: Int) = false
        /**
         * Rows out of range read as an empty string; column 2 shows only the first common name, or
         * empty if there is none, and any index from 5 up falls to family.
         */
        override fun getValueAt(fila: Int, columna: Int): String {
            val d = filas.getOrNull(fila) ?: return ""
            return when (columna) {
                0 -> d.code
                1 -> d.scientificName
                2 -> d.commonNames.firstOrNull().orEmpty()
                3 -> d.genus
                4 -> d.specificEpithet
                else -> d.family
            }
        }
    }

    init {
        busqueda.toolTipText = Idiomas.t("Nombre científico, nombre común, género, familia o código")
        busqueda.preferredSize = java.awt.Dimension(280, 30)
        familia.preferredSize = java.awt.Dimension(180, 30)
        genero.preferredSize = java.awt.Dimension(170, 30)

        // All three document events restart the debounce timer, so inserts, deletions and
        // attribute changes are treated alike.
        busqueda.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { retardo.restart() }
            override fun removeUpdate(e: DocumentEvent) { retardo.restart() }
            override fun changedUpdate(e: DocumentEvent) { retardo.restart() }
        })
        familia.addActionListener { lanzar() }
        genero.addActionListener { lanzar() }

        // The direct lanzar searches immediately; clearing non-empty text also restarts the timer,
        // and that later search cancels this one.
        val limpiar = Boton("Limpiar").apply {
            addActionListener {
                busqueda.text = ""
                familia.selectedIndex = 0
                genero.selectedIndex = 0
                lanzar()
            }
        }

        // Barra unica: buscador a la izquierda,
        // familia y genero debajo, contador a la derecha.
        val controles = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 4)).apply {
            // Both rows use the panel colour so the bar reads as one block.
            background = Tema.PANEL
            add(Etiqueta("Buscar:"))
            add(busqueda)
            add(limpiar)
        }

        val filtros = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 2)).apply {
            background = Tema.PANEL
            add(Etiqueta("Familia:"))
            add(familia)
            add(Box.createHorizontalStrut(8))
            add(Etiqueta("Genero:"))
            add(genero)
        }

        contador.font = Tema.fuente(12.5f, negrita = true)
        contador.foreground = Tema.TINTA
        contador.border = Tema.margen(0, 14, 0, 8)

        val filaBusqueda = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            add(controles, BorderLayout.WEST)
            add(contador, BorderLayout.EAST)
        }
        val barra = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = javax.swing.BorderFactory.createCompoundBorder(
                Tema.separadorInferior(), Tema.margen(8, 16, 8, 16)
            )
            add(filaBusqueda, BorderLayout.NORTH)
            add(filtros, BorderLayout.CENTER)
        }

        Tema.tabla(tabla)
        tabla.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION)
        tabla.columnModel.getColumn(0).preferredWidth = 110
        tabla.columnModel.getColumn(1).preferredWidth = 220
        tabla.columnModel.getColumn(2).preferredWidth = 170
        // Adjusting events are skipped so the callback fires once per settled selection, with null
        // when the selection is cleared.
        tabla.selectionModel.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) alSeleccionar(getSeleccionada())
        }
        tabla.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Confirms only when a row is selected; a double-click on empty space does
                // nothing.
                if (e.clickCount == 2) getSeleccionada()?.let(alConfirmar)
            }
        })

        add(barra, BorderLayout.NORTH)
        add(JScrollPane(tabla), BorderLayout.CENTER)
    }

    /** Especie elegida en la tabla (null si no hay seleccion). */
    fun getSeleccionada(): CommercialSpeciesCatalog.SpeciesDetail? {
        val fila = tabla.selectedRow
        if (fila < 0) return null
        // The view index is mapped to the model index in case the table is sorted, and getOrNull
        // returns null for a stale index.
        return modelo.filas.getOrNull(tabla.convertRowIndexToModel(fila))
    }

    /** Pone el foco en la busqueda. */
    fun enfocarBusqueda(): Boolean = busqueda.requestFocusInWindow()

    // Setting the text also restarts the debounce timer, so a second search may follow; it cancels
    // this one.
    fun escribirBusqueda(texto: String) {
        busqueda.text = texto
        lanzar()
    }

    /** Lanza la busqueda si la tabla aun esta vacia. */
    fun cargar() {
        // An empty table also follows a search with no hits, so cargar searches again in that case
        // too.
        if (modelo.rowCount == 0) lanzar()
    }

    private fun cargarFiltros() {
        // Nothing is loaded until the catalog is ready; lanzar calls this on every search and
        // relies on the flag to return early.
        if (filtrosCargados || !CommercialSpeciesCatalog.estaCargado) return
        filtrosCargados = true
        object : SwingWorker<Pair<List<String>, List<String>>, Unit>() {
            override fun doInBackground() =
                CommercialSpeciesCatalog.familias() to CommercialSpeciesCatalog.generos()

            override fun done() {
                // If loading fails, each combo gets only its "all" entry; a new
                // DefaultComboBoxModel selects its first item, so the filters reset to "all".
                val (fam, gen) = runCatching { get() }.getOrElse { emptyList<String>() to emptyList() }
                familia.model = DefaultComboBoxModel((listOf(TODAS) + fam).toTypedArray())
                genero.model = DefaultComboBoxModel((listOf(TODOS) + gen).toTypedArray())
            }
        }.execute()
    }

    private fun lanzar() {
        // Each call while unloaded schedules its own 400 ms retry, and a retry that still finds no
        // catalog schedules another.
        if (!CommercialSpeciesCatalog.estaCargado) {
            // Sin el catalogo cargado no hay nada que buscar todavia: se
            // deja el mensaje y se reintenta en un instante.
            contador.text = "cargando catalogo..."
            Timer(400) { lanzar() }.apply { isRepeats = false }.start()
            return
        }
        cargarFiltros()
        // The cancelled worker's done() sees isCancelled and leaves the table untouched.
        trabajo?.cancel(true)
        val texto = busqueda.text.trim()
        // The "all" entries become null, which the filters below read as no restriction.
        val fam = familia.selectedItem?.toString()?.takeIf { it != TODAS }
        val gen = genero.selectedItem?.toString()?.takeIf { it != TODOS }

        trabajo = object : SwingWorker<List<CommercialSpeciesCatalog.SpeciesDetail>, Unit>() {
            override fun doInBackground(): List<CommercialSpeciesCatalog.SpeciesDetail> {
                val codigos = CommercialSpeciesCatalog.buscarCatalogoCompleto(texto)
                    .map { it.first }.toHashSet()
                return CommercialSpeciesCatalog.todosLosDetalles()
                    .asSequence()
                    .filter { it.code in codigos }
                    .filter { fam == null || it.family.equals(fam, true) }
                    .filter { gen == null || it.genus.equals(gen, true) }
                    .toList()
            }

            override fun done() {
                if (isCancelled) return
                // A failed search shows as zero results instead of throwing on the event thread.
                val encontradas = runCatching { get() }.getOrDefault(emptyList())
                modelo.mostrar(encontradas)
                val total = CommercialSpeciesCatalog.catalogSize
                // With 37 matches in a catalog of 1200, the counter reads "Resultados: 37 de 1,200
                // especies" (grouping follows the locale); when every species matches, only the
                // total is shown.
                if (encontradas.size == total) {
                    contador.conValores("Resultados: %,d especies", total)
                } else {
                    contador.conValores("Resultados: %,d de %,d especies", encontradas.size, total)
                }
                // Selecting row 0 already fires the selection listener, so with results
                // alSeleccionar may run twice; with none it still runs once with null.
                if (encontradas.isNotEmpty()) tabla.setRowSelectionInterval(0, 0)
                alSeleccionar(getSeleccionada())
            }
        }
        trabajo!!.execute()
    }

    // Placeholder first entries of the combos; lanzar compares the selection against them to turn
    // them into no filter.
    private companion object {
        const val TODAS = "Todas las familias"
        const val TODOS = "Todos los generos"
    }
}
