/*
 * Gives a Swing JTable spreadsheet-style keyboard editing by binding keystrokes to actions that
 * read the current selection and write through the table model. Every action that touches cells
 * first commits any open cell edit and stops if the editor rejects the value. Selected view
 * indices are converted to model indices before writing. When the model is a ModeloPorBloques,
 * installing turns its history on, and each multi-cell write runs inside porBloque. Pasting flows
 * from the clipboard through pegar to pegarTexto, which parses with BloqueTabular.leer, and then
 * to aplicarTexto, which may append rows to a DefaultTableModel.
 */
package com.belleno.escritorio.ui

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JTable
import javax.swing.KeyStroke

/**
 * Convierte cualquier [JTable] en una tabla al estilo hoja de cálculo:
 *  - Ctrl+V pega un bloque de texto.
 *  - Ctrl+C copia la selección actual.
 *  - Ctrl+D rellena hacia abajo con la primera fila de la selección.
 *  - Supr vacía las celdas seleccionadas.
 *  - Ctrl+Z/Ctrl+Y deshacen y rehacen cada operación como un solo bloque
 *    cuando la tabla usa [ModeloPorBloques].
 *  - Enter baja en la misma columna; si está en la última fila, crea una nueva
 *    si se pasa un "generador de fila en blanco". Mayús+Enter sube.
 */
object TablaExcel {

    /**
     * Bindings go in the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so they also fire while a cell
     * editor component inside the table has focus; filaEnBlanco is what lets Enter and paste grow
     * the table.
     */
    fun instalar(tabla: JTable, filaEnBlanco: (() -> Array<Any?>)? = null) {
        // Typing starts an edit and hands focus to the editor component.
        tabla.surrendersFocusOnKeystroke = true
        // Swing client property that ends the active edit when the table loses focus.
        tabla.putClientProperty("terminateEditOnFocusLost", true)
        tabla.cellSelectionEnabled = true
        // Safe cast: for any other model, history is not activated and the undo and redo actions
        // below do nothing.
        val modelo = tabla.model as? ModeloPorBloques
        modelo?.activarHistorial()

        val mapaEntrada = tabla.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        val acciones = tabla.actionMap

        mapaEntrada.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "bajar")
        acciones.put("bajar", accion { moverAbajo(tabla, filaEnBlanco) })
        mapaEntrada.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "subir")
        acciones.put("subir", accion {
            // stopCellEditing returns false when the editor rejects its value; the selection then
            // stays put.
            if (!tabla.isEditing || tabla.cellEditor.stopCellEditing()) {
                val fila = tabla.selectedRow
                // The top row or no selection (-1) does nothing; with no selected column it moves
                // to column 0.
                if (fila > 0) tabla.changeSelection(fila - 1, tabla.selectedColumn.coerceAtLeast(0), false, false)
            }
        })
        mapaEntrada.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "vaciar")
        acciones.put("vaciar", accion { vaciarSeleccion(tabla) })
        // En Mac es ⌘; en Windows/Linux, Ctrl.
        val atajo = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        mapaEntrada.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, atajo), "pegar")
        acciones.put("pegar", accion {
            try { pegar(tabla, filaEnBlanco) }
            catch (e: IllegalArgumentException) {
                JOptionPane.showMessageDialog(tabla, e.message, Idiomas.t("Revisar bloque"), JOptionPane.ERROR_MESSAGE)
            }
        })
        mapaEntrada.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, atajo), "copiar")
        acciones.put("copiar", accion { copiar(tabla) })
        mapaEntrada.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, atajo), "rellenarAbajo")
        acciones.put("rellenarAbajo", accion { rellenarAbajo(tabla) })
        mapaEntrada.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, atajo), "deshacerBloque")
        mapaEntrada.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, atajo), "rehacerBloque")
        acciones.put("deshacerBloque", accion {
            // A pending edit is committed before undoing; if the commit fails, undo is skipped.
            if (!tabla.isEditing || tabla.cellEditor.stopCellEditing()) {
                (tabla.model as? ModeloPorBloques)?.deshacer()
            }
        })
        acciones.put("rehacerBloque", accion {
            if (!tabla.isEditing || tabla.cellEditor.stopCellEditing()) {
                (tabla.model as? ModeloPorBloques)?.rehacer()
            }
        })
    }

    /**
     * Adapts a lambda to a Swing Action; the event itself is ignored.
     */
    private fun accion(bloque: () -> Unit): Action = object : AbstractAction() {
        override fun actionPerformed(e: java.awt.event.ActionEvent) = bloque()
    }

    private fun moverAbajo(tabla: JTable, filaEnBlanco: (() -> Array<Any?>)?) {
        if (tabla.isEditing && !tabla.cellEditor.stopCellEditing()) return
        val fila = tabla.selectedRow
        val columna = tabla.selectedColumn.coerceAtLeast(0)
        if (fila < 0) return
        // On the last row a new row is appended only when the model is a DefaultTableModel and a
        // generator was given; otherwise it returns without moving. Example: 5 rows with row 4
        // selected, so a row is added and row 5 becomes selected.
        if (fila == tabla.rowCount - 1) {
            val modelo = tabla.model as? javax.swing.table.DefaultTableModel ?: return
            modelo.addRow(filaEnBlanco?.invoke() ?: return)
        }
        tabla.changeSelection(fila + 1, columna, false, false)
    }

    private fun vaciarSeleccion(tabla: JTable) {
        if (tabla.isEditing && !tabla.cellEditor.stopCellEditing()) return
        val modelo = tabla.model
        // Mapping view indices to model indices keeps writes on the right cells when the table is
        // sorted or its columns are reordered.
        val filas = tabla.selectedRows.map(tabla::convertRowIndexToModel)
        val columnas = tabla.selectedColumns.map(tabla::convertColumnIndexToModel)
        val aplicar = {
            for (mf in filas) for (mc in columnas)
                if (modelo.isCellEditable(mf, mc)) modelo.setValueAt("", mf, mc)
        }
        if (modelo is ModeloPorBloques) modelo.porBloque(aplicar) else aplicar()
    }

    /** Atajo Cmd/Ctrl+D: copia la primera fila de la selección sobre el resto,
     *  columna a columna. */
    fun rellenarAbajo(tabla: JTable) {
        if (tabla.isEditing && !tabla.cellEditor.stopCellEditing()) return
        val modelo = tabla.model
        val filas = tabla.selectedRows.map(tabla::convertRowIndexToModel)
        val columnas = tabla.selectedColumns.map(tabla::convertColumnIndexToModel)
        // With fewer than two selected rows there is no target row to fill.
        if (filas.size < 2) return
        // Source values are read before any write. Example: rows 2, 3 and 4 selected across
        // columns A and B, so row 2's A and B values go into rows 3 and 4.
        val valores = columnas.map { modelo.getValueAt(filas.first(), it) }
        val aplicar = {
            for (fila in filas.drop(1))
                columnas.forEachIndexed { i, col ->
                    if (modelo.isCellEditable(fila, col)) modelo.setValueAt(valores[i], fila, col)
                }
        }
        if (modelo is ModeloPorBloques) modelo.porBloque(aplicar) else aplicar()
    }

    /**
     * Copia la selección actual al portapapeles como TSV: filas separadas por
     * saltos de línea y columnas por tabuladores.
     */
    private fun copiar(tabla: JTable) {
        if (tabla.isEditing && !tabla.cellEditor.stopCellEditing()) return

        val filasSel = tabla.selectedRows
        val columnasSel = tabla.selectedColumns
        if (filasSel.isEmpty() || columnasSel.isEmpty()) return

        // Reads through tabla.getValueAt with view indices, so the text follows the on-screen row
        // and column order.
        val texto = filasSel.joinToString("\n") { fila ->
            columnasSel.joinToString("\t") { col ->
                val raw = tabla.getValueAt(fila, col)?.toString() ?: ""
                // A value containing a tab, line break or quote is wrapped in quotes with inner
                // quotes doubled, so a"b becomes "a""b".
                if (raw.any { it == '\t' || it == '\n' || it == '\r' || it == '"' }) {
                    "\"" + raw.replace("\"", "\"\"") + "\""
                } else {
                    raw
                }
            }
        }
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(texto), null)

        (tabla as? TablaHoja)?.marcarCopia()
    }

    /** Lee el portapapeles y lo pega en la selección. Devuelve celdas pegadas. */
    fun pegar(tabla: JTable, filaEnBlanco: (() -> Array<Any?>)?): Int {
        // If the clipboard holds no text or cannot be read, nothing is pasted and 0 is returned.
        val texto = runCatching {
            Toolkit.getDefaultToolkit().systemClipboard
                .getData(DataFlavor.stringFlavor) as String
        }.getOrNull() ?: return 0
        return pegarTexto(tabla, texto, filaEnBlanco)
    }

    /**
     * Pega en celdas. Si desde la esquina superior izquierda se cae fuera de la
     * tabla, añade filas usando el generador indicado (si se conoce). Devuelve
     * el número de celdas pegadas.
     */
    fun pegarTexto(tabla: JTable, texto: String, filaEnBlanco: (() -> Array<Any?>)? = null): Int {
        // Parsing happens before the edit is stopped, so if it throws, neither the editor nor the
        // model has been touched.
        val filas = BloqueTabular.leer(texto)

        if (tabla.isEditing && !tabla.cellEditor.stopCellEditing()) return 0
        val modelo = tabla.model
        return if (modelo is ModeloPorBloques) {
            // porBloque passes back the block's result, which here is the pasted-cell count.
            modelo.porBloque { aplicarTexto(tabla, filas, filaEnBlanco) }
        } else {
            aplicarTexto(tabla, filas, filaEnBlanco)
        }
    }

    private fun aplicarTexto(tabla: JTable, filas: List<List<String>>, filaEnBlanco: (() -> Array<Any?>)?): Int {
        // getSelectedRow and getSelectedColumn give the lowest selected index, so the paste
        // anchors at the selection's top-left corner; with no selection it starts at 0,0.
        val filaInicio = tabla.selectedRow.coerceAtLeast(0)
        val columnaInicio = tabla.selectedColumn.coerceAtLeast(0)

        val modelo = tabla.model
        val modeloEditable = modelo as? javax.swing.table.DefaultTableModel

        var pegadas = 0
        filas.forEachIndexed { i, celdas ->
            val fila = filaInicio + i
            var filaModelo = -1
            if (fila >= tabla.rowCount) {
                // Without a generator or a DefaultTableModel, parsed rows past the end are
                // dropped.
                if (filaEnBlanco == null || modeloEditable == null) return@forEachIndexed
                modeloEditable.addRow(filaEnBlanco())
                // An appended row's model index is taken directly as the last model row instead of
                // being converted from a view index.
                filaModelo = modeloEditable.rowCount - 1
            }
            celdas.forEachIndexed { j, valor ->
                val col = columnaInicio + j
                // Values past the last column are dropped. Example: starting at column 3 of a
                // 5-column table with 4 values, columns 3 and 4 are filled and 2 values are lost.
                if (col < tabla.columnCount) {
                    val mf = if (filaModelo >= 0) filaModelo else tabla.convertRowIndexToModel(fila)
                    val mc = tabla.convertColumnIndexToModel(col)
                    // Only cells that are editable and actually written are counted in the result.
                    if (modelo.isCellEditable(mf, mc)) {
                        modelo.setValueAt(valor, mf, mc)
                        pegadas++
                    }
                }
            }
        }
        return pegadas
    }
}
