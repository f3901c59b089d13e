/*
 * A Swing panel that lists every command from Catalogo in a read-only table, refilters it on each
 * edit of the search field, and acts on the selected row. Data flows one way: recargar pulls
 * Catalogo.todas(), filters by the query, refills the model, updates the counter, then widths and
 * row heights are recomputed. Actions (double click, the footer buttons) all start from
 * seleccionada, which looks the command up again by the name in column 0. ejemploDe picks the
 * example text, which llevar hands to the alInsertar callback, copiar puts on the clipboard, and
 * detalle expands into a full description window.
 */
package com.belleno.escritorio.consola

import com.belleno.escritorio.automatizacion.Catalogo
import com.belleno.escritorio.automatizacion.Orden
import com.belleno.escritorio.ui.BordeSuave
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tarjeta
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.separadorVertical

import java.awt.BorderLayout
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.event.ChangeEvent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener
import javax.swing.table.DefaultTableModel

/** Listado de referencia: todas las ordenes del catalogo con su ayuda, filtradas
 *  en vivo, y acciones para llevar el ejemplo a la consola, copiarlo o ver la
 *  ficha completa. */
internal class ListadoDeOrdenes(
    private val alInsertar: (codigo: String, lenguaje: String) -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Five columns and zero initial rows; rows are only ever added by recargar.
     */
    private val modelo = object : DefaultTableModel(
        arrayOf<Any>("Orden", "Que hace", "Argumentos", "Cambia datos", "Ejemplo"), 0,
    ) {
        // No cell is editable, so a double click reaches the mouse listener instead of opening a
        // cell editor.
        override fun isCellEditable(fila: Int, columna: Int) = false
    }
    private val tabla = JTable(modelo)
    private val filtro = JTextField()
    private val cuantas = Etiqueta(" ")

    init {
        background = Tema.FONDO
        // Runs before the first recargar at the end of this block, which reads Catalogo.todas().
        Catalogo.instalar()

        // --- Barra superior: buscar + contador ---
        filtro.font = Tema.fuente(13f)
        filtro.putClientProperty("JTextField.placeholderText", "parcela, volumen, pdf, ecuacion...")
        filtro.toolTipText = Idiomas.t("Filtra por el nombre de la orden o por lo que hace")
        // All three document events rebuild the table, so every keystroke or paste refilters
        // immediately.
        filtro.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = recargar()
            override fun removeUpdate(e: DocumentEvent) = recargar()
            override fun changedUpdate(e: DocumentEvent) = recargar()
        })
        val busqueda = JPanel(BorderLayout(10, 0))
        busqueda.background = Tema.PANEL
        busqueda.add(Etiqueta("Buscar").apply { font = Tema.fuente(12.5f, true); foreground = Tema.TINTA }, BorderLayout.WEST)
        busqueda.add(filtro, BorderLayout.CENTER)
        cuantas.font = Tema.fuente(12f)
        cuantas.foreground = Tema.TINTA_SUAVE
        busqueda.add(cuantas, BorderLayout.EAST)

        // --- Tabla ---
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        tabla.font = Tema.fuente(12.5f)
        Tema.tabla(tabla)
        // The renderers are bound by position here, so columns 0 and 4 get the flag set to true
        // and the other three get false.
        tabla.columnModel.columns.toList().forEachIndexed { i, c ->
            // Las columnas de la orden (0) y del ejemplo (4) llevan el indicador activado.
            c.cellRenderer = CeldaQueEnvuelve(i == 0 || i == 4)
        }
        // Only margin changes matter: wrapped cell height depends on column width, so resizing a
        // column must re-measure every row.
        tabla.columnModel.addColumnModelListener(object : TableColumnModelListener {
            override fun columnMarginChanged(e: ChangeEvent) = ajustarAlturas()
            override fun columnAdded(e: TableColumnModelEvent) {}
            override fun columnRemoved(e: TableColumnModelEvent) {}
            override fun columnMoved(e: TableColumnModelEvent) {}
            override fun columnSelectionChanged(e: ListSelectionEvent) {}
        })
        // Doble clic lleva la orden seleccionada a la consola de Python.
        tabla.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // A single click only selects; the second click of the same gesture inserts into
                // the Python console.
                if (e.clickCount == 2) llevar("python")
            }
        })

        val marco = Tarjeta(BorderLayout(), 12, Tema.PANEL, Tema.LINEA)
        marco.border = Tema.margen(1, 1, 1, 1)
        val desplazable = JScrollPane(tabla)
        desplazable.border = null
        desplazable.viewport.background = Tema.PANEL
        marco.add(desplazable, BorderLayout.CENTER)

        val centro = JPanel(BorderLayout())
        centro.background = Tema.FONDO
        centro.border = Tema.margen(12, 14, 12, 14)
        centro.add(marco, BorderLayout.CENTER)

        add(cabecera("Todo lo que el programa sabe hacer. Elige una y llevala a la consola: el ejemplo va escrito y se ejecuta tal cual.", busqueda), BorderLayout.NORTH)
        add(centro, BorderLayout.CENTER)
        add(pie(
            botonPrincipal("Llevar a Python", "Pone el ejemplo en la consola de Python") { llevar("python") },
            boton("Llevar a R", "Pone el ejemplo en la consola de R") { llevar("r") },
            separadorVertical(),
            boton("Ver la ayuda completa", "Abre la ficha de la orden con todos sus argumentos") { detalle() },
            boton("Copiar el ejemplo", "Copia el ejemplo al portapapeles") { copiar() },
        ), BorderLayout.SOUTH)

        // Initial fill, so the table and counter are populated before the user types anything.
        recargar()
    }

    private fun recargar() {
        // The query is trimmed and lowercased, e.g. "  PDF " becomes "pdf", and matching is a
        // case-insensitive substring test on name or summary.
        val q = filtro.text.trim().lowercase()
        // Clears all rows before refilling; any selection is lost on each refilter.
        modelo.rowCount = 0
        val todas = Catalogo.todas()
        todas.filter {
            q.isBlank() || it.nombre.lowercase().contains(q) || it.resumen.lowercase().contains(q)
        }.forEach { orden ->
            modelo.addRow(arrayOf<Any>(
                orden.nombre,
                orden.resumen,
                orden.parametros.joinToString(", ") { it.nombre + (if (it.obligatorio) "" else "?") },
                if (orden.modifica) "si" else "no",
                orden.ejemplo,
            ))
        }
        // With no query the counter shows the total; otherwise shown versus total, e.g. "3 de 40".
        if (q.isBlank()) cuantas.conValores("%d ordenes", todas.size)
        else cuantas.conValores("%d de %d", modelo.rowCount, todas.size)
        anchos()
        // Deferred so row heights are measured after Swing has laid out the column widths just
        // set.
        SwingUtilities.invokeLater { ajustarAlturas() }
    }

    private fun anchos() {
        // Preferred widths by column index; the guard skips indexes beyond the current column
        // count, and the yes/no column (3) is capped at 110.
        listOf(190, 320, 240, 90, 330).forEachIndexed { i, ancho ->
            if (i < tabla.columnCount) {
                tabla.columnModel.getColumn(i).preferredWidth = ancho
                if (i == 3) tabla.columnModel.getColumn(i).maxWidth = 110
            }
        }
    }

    /** Alto de cada fila segun su celda mas alta (minimo 24). */
    private fun ajustarAlturas() {
        for (fila in 0 until tabla.rowCount) {
            var alto = 24
            for (col in 0 until tabla.columnCount) {
                val c = tabla.prepareRenderer(tabla.getCellRenderer(fila, col), fila, col)
                // Giving the renderer the real column width and a very tall height makes its
                // preferred height reflect wrapped text at that width.
                c.setSize(tabla.columnModel.getColumn(col).width, Short.MAX_VALUE.toInt())
                val h = c.preferredSize.height
                if (h > alto) alto = h
            }
            // Only rows whose height actually changes are resized; a row whose tallest cell needs
            // 60 gets 60, short rows stay at 24.
            if (tabla.getRowHeight(fila) != alto) tabla.setRowHeight(fila, alto)
        }
    }

    private fun seleccionada(): Orden? {
        val fila = tabla.selectedRow
        if (fila < 0) return null
        // Null when nothing is selected; otherwise the command is found again by the name shown in
        // column 0.
        return Catalogo.buscar(modelo.getValueAt(fila, 0).toString())
    }

    /** El ejemplo de la orden seleccionada, en el lenguaje pedido. */
    private fun ejemploDe(lenguaje: String): String? {
        val orden = seleccionada() ?: return null
        // A blank example falls back to a bare call, e.g. "volumen" becomes "volumen()"; only "r"
        // converts it, any other language gets the text as is.
        val codigo = orden.ejemplo.ifBlank { orden.nombre + "()" }
        return if (lenguaje == "r") EjemploEnR.de(codigo) else codigo
    }

    private fun llevar(lenguaje: String) {
        // Does nothing without a selection.
        val codigo = ejemploDe(lenguaje) ?: return
        alInsertar(codigo, lenguaje)
    }

    private fun copiar() {
        // The clipboard always receives the Python form, regardless of which console was used
        // last.
        val codigo = ejemploDe("python") ?: return
        Toolkit.getDefaultToolkit().systemClipboard.setContents(
            StringSelection(codigo), null,
        )
    }

    /** Ficha completa de la orden seleccionada. */
    private fun detalle() {
        val orden = seleccionada() ?: return
        // Sections after the summary (return value, data change notice, arguments, example) appear
        // only when non-empty, each preceded by a blank line.
        val texto = buildString {
            appendLine(orden.firma())
            appendLine()
            appendLine(orden.resumen)
            if (orden.devuelve.isNotBlank()) { appendLine(); appendLine("Devuelve: ${orden.devuelve}") }
            if (orden.modifica) { appendLine(); appendLine("Cambia datos guardados.") }
            if (orden.parametros.isNotEmpty()) {
                appendLine(); appendLine("Argumentos:")
                for (p in orden.parametros) {
                    // Each argument line shows name, type label and required/optional, with its
                    // help text indented below.
                    appendLine("   ${p.nombre}  (${p.tipo.etiqueta}${if (p.obligatorio) ", obligatorio" else ", opcional"})")
                    appendLine("      ${p.ayuda}")
                }
            }
            if (orden.ejemplo.isNotBlank()) {
                appendLine(); appendLine("Ejemplo:")
                appendLine("   ${orden.ejemplo}")
            }
        }
        // Read-only monospaced text so the signature and the indented argument list stay aligned.
        val area = JTextArea(texto).apply {
            isEditable = false
            font = monoespaciada(12.5f)
            background = Tema.PANEL
            border = BorderFactory.createEmptyBorder(14, 16, 14, 16)
        }
        val scroll = JScrollPane(area)
        scroll.border = BordeSuave(12, Tema.LINEA)
        scroll.viewport.background = Tema.PANEL
        val envoltorio = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(12, 16, 4, 16)
            add(scroll, BorderLayout.CENTER)
        }
        // Opens a tool window titled with the command's name and summary, showing the scrollable
        // description.
        VentanaHerramienta.abrir(
            this, orden.nombre, orden.resumen, envoltorio, 760, 500, null,
        )
    }
}
