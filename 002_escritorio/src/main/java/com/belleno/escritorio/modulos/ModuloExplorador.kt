/*
 * Builds a read-only Swing browser for an inventory folder, with a list of tables on the left and
 * tabs on the right that show the chosen table's rows and its field structure. Choosing or
 * reloading a folder reads the table list in a SwingWorker, fills the list and selects the first
 * entry; that selection then loads the table's data through a second worker. Only the most
 * recently started table load may write into the models, which is tracked in cargaActual. A
 * delayed text filter hides rows in the view, and the CSV export writes exactly the rows the view
 * shows, in view order.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.datos.Inventario
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Tema

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.RowFilter
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableModel
import javax.swing.table.TableRowSorter

/**
 * Explorador de datos: abre una carpeta de inventario y permite mirar la
 * estructura y el contenido de sus tablas, en solo lectura.
 */
class ModuloExplorador(private val estado: BarraEstado) : Modulo {

    override val id = "explorador"
    override val titulo = "Explorador de datos"
    override val descripcion =
        "Abre una carpeta de inventario y mira sus tablas por dentro: filas, campos y contenido. Solo lectura."
    override val grupo = Modulo.Grupo.CONTROL

    private val listaTablas = JList<String>()
    /**
     * Starts with no columns; every successful table load replaces them through
     * setColumnIdentifiers.
     */
    private val modeloDatos = modeloSoloLectura()
    private val tablaDatos = JTable(modeloDatos)
    private val modeloEstructura = modeloSoloLectura("Campo", "Tipo", "Longitud", "Decimales", "Ejemplo")
    private val tablaEstructura = JTable(modeloEstructura)
    private val filtro = JTextField(20)
    /**
     * Shows the loaded table's name and counts, or a message when the table could not be read.
     */
    private val resumenTabla = Tema.subtitulo("Elige una tabla en la lista.")
    private var carpeta: File? = null
    /**
     * Set when a load starts, not when it ends, and used only to suggest the export file name.
     */
    private var tablaActual: String? = null
    private var componente: JComponent? = null
    /**
     * The latest table-load worker; older workers see they are no longer current in done() and
     * discard their result, so a slow load cannot overwrite a newer selection.
     */
    private var cargaActual: SwingWorker<*, *>? = null

    // Pequeño retardo para no filtrar en cada pulsación.
    private val retardoFiltro = Timer(180) { aplicarFiltro() }.apply { isRepeats = false }

    override fun componente(): JComponent {
        // The panel is built only once; later calls return the same instance.
        componente?.let { return it }

        // ---- Izquierda: lista de tablas ----
        val izquierda = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            // A height of 0 leaves the height to the layout; the width matches the split pane's
            // divider position of 230.
            preferredSize = Dimension(230, 0)
        }
        izquierda.add(
            Etiqueta("Tablas del expediente").apply {
                font = Tema.fuente(12f, true)
                border = BorderFactory.createCompoundBorder(
                    Tema.separadorInferior(), Tema.margen(12, 14, 10, 14)
                )
            }, BorderLayout.NORTH
        )
        listaTablas.selectionMode = ListSelectionModel.SINGLE_SELECTION
        listaTablas.font = Tema.fuente(12.5f)
        listaTablas.fixedCellHeight = 26
        // Intermediate events during a mouse drag are skipped, and a null selection, as when the
        // list contents are replaced, loads nothing.
        listaTablas.addListSelectionListener { ev ->
            if (!ev.valueIsAdjusting) listaTablas.selectedValue?.let { mostrarTabla(it) }
        }
        izquierda.add(JScrollPane(listaTablas).apply { border = null }, BorderLayout.CENTER)

        // ---- Derecha: pestañas de datos y estructura ----
        val pestanas = JTabbedPane().apply {
            addTab(Idiomas.t("Contenido"), panelContenido())
            addTab(Idiomas.t("Estructura"), JScrollPane(tablaEstructura))
        }
        // The table is styled after it has been placed in its scroll pane; the data table is
        // styled in panelContenido.
        Tema.tabla(tablaEstructura)

        val division = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, izquierda, pestanas).apply {
            dividerLocation = 230
            border = null
        }

        val raiz = JPanel(BorderLayout())
        raiz.add(barra(), BorderLayout.NORTH)
        raiz.add(division, BorderLayout.CENTER)
        componente = raiz
        return raiz
    }

    private fun barra(): JPanel {
        val barra = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            background = Tema.FONDO
            border = Tema.margen(10, 16, 10, 16)
        }
        val abrir = Boton("Abrir carpeta...").apply {
            toolTipText = Idiomas.t("Elige la carpeta que contiene los archivos del inventario")
            addActionListener { elegirCarpeta() }
        }
        val recargar = Boton("Recargar").apply {
            toolTipText = Idiomas.t("Vuelve a leer los archivos por si cambiaron")
            addActionListener { carpeta?.let { usarCarpeta(it) } }
        }
        val exportar = Boton("Exportar tabla a CSV").apply { addActionListener { exportarCsv() } }
        barra.add(abrir)
        barra.add(Box.createHorizontalStrut(8))
        barra.add(recargar)
        barra.add(Box.createHorizontalStrut(8))
        barra.add(exportar)
        barra.add(Box.createHorizontalStrut(18))
        barra.add(resumenTabla)
        barra.add(Box.createHorizontalGlue())
        return barra
    }

    private fun panelContenido(): JPanel {
        val panel = JPanel(BorderLayout())
        val arriba = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(
                Tema.separadorInferior(), Tema.margen(8, 14, 8, 14)
            )
        }
        arriba.add(Etiqueta("Buscar: "))
        arriba.add(filtro)
        arriba.add(Box.createHorizontalGlue())
        filtro.toolTipText = Idiomas.t("Deja solo las filas que contengan este texto")
        filtro.document.addDocumentListener(object : DocumentListener {
            // Every edit restarts the non-repeating timer, so the filter runs once, 180 ms after
            // the last keystroke.
            override fun insertUpdate(e: DocumentEvent) = retardoFiltro.restart()
            override fun removeUpdate(e: DocumentEvent) = retardoFiltro.restart()
            override fun changedUpdate(e: DocumentEvent) = retardoFiltro.restart()
        })
        panel.add(arriba, BorderLayout.NORTH)
        Tema.tabla(tablaDatos)
        tablaDatos.autoResizeMode = JTable.AUTO_RESIZE_OFF    // anchos fijos + barra horizontal
        panel.add(JScrollPane(tablaDatos), BorderLayout.CENTER)
        return panel
    }

    /**
     * Builds a small caption-over-value block; the value is cut to 120 characters and wrapped in
     * HTML so the label can wrap it.
     */
    private fun dato(titulo: String, valor: String): JPanel =
        JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(0, 0, 12, 0)
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 46)
            add(Etiqueta(titulo, true).apply {
                font = Tema.fuente(9.5f, true); foreground = Tema.TINTA_SUAVE
            }, BorderLayout.NORTH)
            add(Etiqueta("<html>${valor.take(120)}</html>").apply {
                font = Tema.fuente(12.5f); foreground = Tema.TINTA
            }, BorderLayout.CENTER)
        }

    // -------------------------------------------------------------------------
    // Acciones

    private fun elegirCarpeta() {
        val selector = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = Idiomas.t("Elige la carpeta que contiene el inventario")
            // Opens at the last folder used when one was saved.
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showOpenDialog(componente) == JFileChooser.APPROVE_OPTION) {
            usarCarpeta(selector.selectedFile)
        }
    }

    /**
     * Anything that is not a directory is ignored without a message; the folder is stored and
     * saved as the last one before any reading starts.
     */
    fun usarCarpeta(elegida: File) {
        if (!elegida.isDirectory) return
        carpeta = elegida
        Preferencias.guardarUltimaCarpeta(elegida)
        estado.ocupado(true, "Leyendo ${elegida.name}...")

        object : SwingWorker<List<Inventario.FilaTabla>, Unit>() {
            override fun doInBackground(): List<Inventario.FilaTabla> = Inventario.tablasDe(elegida)
            override fun done() {
                estado.ocupado(false)
                // If reading the folder fails, the failure becomes an empty list, so the list is
                // cleared and the status reports 0 tables.
                val tablas = runCatching { get() }.getOrDefault(emptyList())
                listaTablas.setListData(tablas.map { it.nombre }.toTypedArray())
                // Only readable tables add to the total: for tables of 10, 20 and 5 rows where the
                // last is unreadable, the status reads "3 tablas, 30 registros".
                val registros = tablas.filter { it.legible }.sumOf { it.filas }
                estado.informar("${tablas.size} tablas, %,d registros".format(registros))
                // Selecting the first entry fires the list listener, which loads that table.
                if (tablas.isNotEmpty()) listaTablas.selectedIndex = 0
            }
        }.execute()
    }

    private fun mostrarTabla(nombre: String) {
        // Without a chosen folder there is nothing to read from.
        val dir = carpeta ?: return
        tablaActual = nombre
        estado.ocupado(true, "Cargando $nombre...")

        object : SwingWorker<Inventario.Datos?, Unit>() {
            override fun doInBackground(): Inventario.Datos? = Inventario.datosDe(dir, nombre)
            override fun done() {
                // A newer load has started since this one, so this result is dropped.
                if (cargaActual !== this) return
                estado.ocupado(false)
                val datos = runCatching { get() }.getOrNull()
                // Rows are cleared before either branch, so a failed read leaves an empty grid.
                modeloDatos.rowCount = 0
                if (datos == null) {
                    resumenTabla.text = "No se pudo leer $nombre"
                    modeloEstructura.rowCount = 0
                    return
                }
                modeloDatos.setColumnIdentifiers(datos.columnas.toTypedArray())
                datos.filas.forEach { modeloDatos.addRow(it.toTypedArray()) }
                ajustarAnchos()
                resumenTabla.text = "$nombre  ·  " + "%,d filas, %d columnas".format(
                    datos.filas.size, datos.columnas.size
                )
                // The search text is kept when switching tables, so the filter is applied again to
                // the new rows.
                aplicarFiltro()

                modeloEstructura.rowCount = 0
                // The field structure is read here inside done(), after the content is shown, and
                // listed one row per field.
                Inventario.camposDe(dir, nombre).forEach {
                    modeloEstructura.addRow(
                        arrayOf<Any?>(it.nombre, it.tipo, it.longitud, it.decimales, it.ejemplo)
                    )
                }
            }
        }.also { cargaActual = it }.execute()
    }

    private fun aplicarFiltro() {
        // Without a TableRowSorter on the table there is nothing to filter, and the call does
        // nothing.
        val sorter = tablaDatos.rowSorter as? TableRowSorter<TableModel> ?: return
        val texto = filtro.text.trim()
        // Empty text removes the filter. Otherwise the text is escaped and matched literally,
        // ignoring case, in any column, so "a.b" matches only cells that contain "a.b".
        sorter.rowFilter = if (texto.isEmpty()) null
        else RowFilter.regexFilter("(?i)" + Regex.escape(texto))
    }

    /** Ancho de cada columna según el contenido de las primeras 50 filas,
     *  entre 80 y 320 píxeles. */
    private fun ajustarAnchos() {
        // Widths are estimated at 8 pixels per character plus 26: a 20-character value gives 186,
        // a 40-character value gives 346, which is capped at 320, and an empty column stays at 80.
        for (c in 0 until tablaDatos.columnCount) {
            var ancho = 80
            val muestra = minOf(tablaDatos.rowCount, 50)
            for (f in 0 until muestra) {
                ancho = maxOf(ancho, 26 + (tablaDatos.getValueAt(f, c)?.toString()?.length ?: 0) * 8)
            }
            tablaDatos.columnModel.getColumn(c).preferredWidth = minOf(ancho, 320)
        }
    }

    private fun exportarCsv() {
        // Export goes ahead only when Funciones.pedir allows Funcion.HOJA for this component.
        if (!Funciones.pedir(Funcion.HOJA, componente)) return
        // This checks rows in the model, not the visible ones, so with a filter that hides every
        // row the file holds just the header.
        if (modeloDatos.rowCount == 0) {
            JOptionPane.showMessageDialog(componente, Idiomas.t("No hay ninguna tabla cargada todavia."))
            return
        }
        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar como CSV")
            // Proposes the table name without its last extension, e.g. "CLIENTES.DBF" becomes
            // "CLIENTES.csv", or "tabla.csv" when no table was loaded.
            selectedFile = File("${tablaActual?.substringBeforeLast('.') ?: "tabla"}.csv")
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        // Any exception while opening or writing the file ends in the error dialog instead of
        // propagating.
        runCatching {
            BufferedWriter(
                OutputStreamWriter(FileOutputStream(selector.selectedFile), Charsets.UTF_8), 8192
            ).use { w ->
                val cabecera = (0 until modeloDatos.columnCount).joinToString(";") { modeloDatos.getColumnName(it) }
                // Lines end with '\n' and fields are separated by ';'; header names are written
                // without escaping.
                w.append(cabecera).append('\n')
                // Se vuelcan las filas visibles, ya filtradas y en el orden de la vista.
                for (f in 0 until tablaDatos.rowCount) {
                    // View rows follow the sorter's filter and order, so each one is mapped back
                    // to its model row before the values are read.
                    val fm = tablaDatos.convertRowIndexToModel(f)
                    // Null cells are written as empty fields; other values go through escapar.
                    val linea = (0 until modeloDatos.columnCount).joinToString(";") { c ->
                        escapar(modeloDatos.getValueAt(fm, c)?.toString().orEmpty())
                    }
                    w.append(linea).append('\n')
                }
            }
        }.onSuccess {
            // Only the file name is reported, not the full path.
            estado.informar("Guardado en ${selector.selectedFile.name}")
        }.onFailure {
            JOptionPane.showMessageDialog(componente, Idiomas.t("No se pudo guardar: ${it.message}"))
        }
    }

    // Entrecomilla el valor si contiene el separador o comillas.
    private fun escapar(v: String): String =
        if (v.contains(';') || v.contains('"')) "\"${v.replace("\"", "\"\"")}\"" else v

    /**
     * Builds a model with the given column names and no rows; any cell edit is refused, which is
     * what keeps both grids read-only.
     */
    private fun modeloSoloLectura(vararg columnas: String): DefaultTableModel =
        object : DefaultTableModel(arrayOf<Any>(*columnas), 0) {
            override fun isCellEditable(r: Int, c: Int) = false
        }
}
