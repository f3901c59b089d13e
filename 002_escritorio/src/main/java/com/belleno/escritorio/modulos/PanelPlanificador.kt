/*
 * A Swing panel for planning stratified sampling. It reads strata from an editable sheet, checks
 * each row and turns it into a PlanificadorMuestreo.Estrato. It then runs
 * PlanificadorMuestreo.calcular on a SwingWorker and shows the allocation table and a summary
 * text. The Planificar and Cancelar buttons swap their enabled state while a worker runs, and
 * done() restores them. Earlier results stay on screen unless the new run succeeds.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.analisis.PlanificadorMuestreo
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.ModeloPorBloques
import com.belleno.escritorio.ui.TablaExcel
import com.belleno.escritorio.ui.TablaHoja
import com.belleno.escritorio.ui.Tema
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.SpinnerNumberModel
import javax.swing.SwingWorker
import javax.swing.table.DefaultTableModel

class PanelPlanificador : JPanel(BorderLayout(8, 8)) {
    /**
     * The column order matters because texto and numero read cells by index: 0 is the name, 1 to 4
     * must be numbers, and 5 is an optional integer.
     */
    private val datos = ModeloPorBloques(
        arrayOf("Estrato", "Area (ha)", "Media/ha", "Desviacion/ha", "Coste/parcela", "N finito (opcional)"), 4)
    private val entrada = TablaHoja(datos)
    private val total = JSpinner(SpinnerNumberModel(20, 1, 100_000, 1))
    private val minimo = JSpinner(SpinnerNumberModel(2, 1, 10_000, 1))
    internal val calcular = Boton("Planificar")
    internal val cancelar = Boton("Cancelar")
    internal val estado = JTextArea("Introduce los estratos y pulsa Planificar.")
    internal val resultados = object : DefaultTableModel(arrayOf("Estrato", "Peso", "Parcelas", "Coste"), 0) {
        override fun isCellEditable(r: Int, c: Int) = false
    }
    /**
     * Holds the latest worker so Cancelar can reach it. It is null until the first run.
     */
    private var tarea: SwingWorker<PlanificadorMuestreo.Plan, Unit>? = null

    init {
        // The lambda supplies six null cells, one for each input column.
        background = Tema.FONDO; border = Tema.margen(); Tema.tabla(entrada); TablaExcel.instalar(entrada) { arrayOfNulls<Any>(6) }
        val salida = TablaHoja(resultados); Tema.tabla(salida); TablaExcel.instalar(salida)
        val info = JTextArea("Planificador por estratos\nUsa la misma magnitud y unidad por hectarea en todas las medias y desviaciones (por ejemplo, volumen en m3/ha). Introduce valores de un estudio previo. N finito es el numero de unidades posibles, NO la superficie. Dejandolo vacio no se aplica correccion finita.").apply { isEditable = false; lineWrap = true; wrapStyleWord = true; rows = 4; background = Tema.PANEL; foreground = Tema.TINTA }
        val controles = JPanel(FlowLayout(FlowLayout.LEADING)).apply { add(Etiqueta("Total parcelas")); add(total); add(Etiqueta("Minimo/estrato")); add(minimo); add(calcular); add(cancelar) }
        add(JPanel(BorderLayout(4, 4)).apply { add(info, BorderLayout.CENTER); add(controles, BorderLayout.SOUTH) }, BorderLayout.NORTH)
        add(JSplitPane(JSplitPane.VERTICAL_SPLIT, JScrollPane(entrada), JScrollPane(salida)).apply { resizeWeight = .6 }, BorderLayout.CENTER)
        estado.apply { isEditable = false; lineWrap = true; wrapStyleWord = true; rows = 6; background = Tema.PANEL; foreground = Tema.TINTA }
        add(JScrollPane(estado), BorderLayout.SOUTH)
        calcular.addActionListener { ejecutar() }
        cancelar.isEnabled = false
        // cancel(true) asks the worker to interrupt. done() still runs, and get() then throws,
        // which is handled in the catch inside done().
        cancelar.addActionListener { tarea?.cancel(true) }
    }

    private fun ejecutar() {
        // Commits any cell that is still being edited so its value is in datos. If the editor
        // refuses to stop, planning is abandoned.
        if (entrada.isEditing && !entrada.cellEditor.stopCellEditing()) return
        try {
            // A row is skipped only when all six cells are blank. One filled cell makes the whole
            // row required, so a missing number throws.
            val estratos = (0 until datos.rowCount).filter { f -> (0..5).any { c -> texto(f, c).isNotBlank() } }.map { f ->
                val nTexto = texto(f, 5)
                // An empty N becomes null, meaning no finite correction. Text such as "12.5"
                // throws. Whitespace counts as empty because texto trims it.
                val n = if (nTexto.isEmpty()) null else nTexto.toIntOrNull()
                    ?: throw IllegalArgumentException("Fila ${f + 1}: N debe ser entero.")
                PlanificadorMuestreo.Estrato(texto(f,0), numero(f,1), numero(f,2), numero(f,3), numero(f,4), n)
            }
            val parcelas = (total.value as Number).toInt(); val piso = (minimo.value as Number).toInt()
            // Disabling Planificar stops a second worker from replacing tarea while one is still
            // running.
            calcular.isEnabled = false; cancelar.isEnabled = true; estado.text = "Calculando asignacion..."
            tarea = object : SwingWorker<PlanificadorMuestreo.Plan, Unit>() {
                // Runs off the event thread, using only values captured before start.
                override fun doInBackground() = PlanificadorMuestreo.calcular(estratos, parcelas, piso)
                override fun done() {
                    calcular.isEnabled = true; cancelar.isEnabled = false
                    try {
                        val plan = get()
                        // The table is cleared only after get() has succeeded, so a cancelled or
                        // failed run keeps the previous rows.
                        resultados.rowCount = 0
                        for (a in plan.asignaciones) {
                            // The cost column is plots times cost per plot, for example 5 × 30.0 =
                            // 150.0.
                            resultados.addRow(arrayOf(a.estrato.nombre, a.peso, a.parcelas, a.parcelas * a.estrato.costeParcela))
                        }
                        val relativo = plan.errorRelativo95?.let { "$it %" } ?: "no definido con media cero"
                        estado.text = "Media prevista/ha: ${plan.media}\n" +
                            "Error estandar previsto: ${plan.errorEstandar}; semiancho 95% aproximado: ${plan.semiancho95}\n" +
                            "Error relativo: $relativo; coste estimado: ${plan.coste}\n" +
                            "Asignacion de minima varianza para un TOTAL FIJO de parcelas. El coste se informa, no se optimiza.\n" +
                            "Supuestos: estratos independientes, muestreo aleatorio simple dentro de cada estrato, desviaciones previas y aproximacion normal al 95%. No es un intervalo de inventario ya medido ni se aplica directamente a disenos sistematicos o por conglomerados."
                    } catch (e: Exception) {
                        // Worker failures arrive wrapped, so the message of the cause is
                        // preferred. Cancellation is reported separately.
                        estado.text = if (isCancelled) "Planificacion cancelada; se conservan los resultados anteriores." else "No se pudo planificar: ${e.cause?.message ?: e.message}"
                    }
                }
            }.also { it.execute() }
        } catch (e: IllegalArgumentException) { estado.text = e.message }
    }
    /**
     * A null cell reads as an empty string.
     */
    private fun texto(f: Int, c: Int) = datos.getValueAt(f, c)?.toString()?.trim().orEmpty()
    /**
     * A decimal comma is accepted, so "12,5" becomes 12.5. "1.234,5" becomes "1.234.5" and is
     * rejected, with an error that gives the 1-based row and the column header.
     */
    private fun numero(f: Int, c: Int) = texto(f, c).replace(',', '.').toDoubleOrNull()
        ?: throw IllegalArgumentException("Fila ${f + 1}: revisa ${datos.getColumnName(c)}.")
}
