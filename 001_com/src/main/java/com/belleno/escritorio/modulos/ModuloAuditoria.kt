/*
 * Audits a case folder by recalculating its trees in the background and showing, for each sale,
 * how many trees still reproduce the stored height and volume. elegirYAuditar stores the chosen
 * folder in carpeta and in Preferencias before calling auditar. The repeat button reuses carpeta,
 * so it does nothing until a folder has been chosen. auditar marks the status bar busy and runs
 * Auditor.analizar on a SwingWorker. Then done(), on the Swing thread, reports an error, warns
 * about missing tables, or refills the table and the summary line.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.analisis.Auditor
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
import java.io.File
import java.util.concurrent.ExecutionException
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.SwingWorker
import javax.swing.table.DefaultTableModel

/**
 * Auditoría de volumen: recalcula los árboles con las ecuaciones de la
 * aplicación y los compara con los volúmenes que trae el expediente.
 */
class ModuloAuditoria(private val estado: BarraEstado) : Modulo {

    override val id = "auditoria"
    override val titulo = "Auditoría de volumen"
    override val descripcion =
        "Recalcula el volumen guardado en un expediente y señala cuál ya no " +
        "se reproduce con las ecuaciones actuales."
    override val grupo = Modulo.Grupo.CONTROL

    /**
     * Seven read-only columns, starting with no rows. The order here must match the array built
     * for each row in done(), because addRow places values by position.
     */
    private val modelo = object : DefaultTableModel(arrayOf<Any>(
        "Venta", "Nombre", "Árboles", "Altura igual", "Volumen igual", "%",
        "Desvio m3"), 0) {
        override fun isCellEditable(row: Int, column: Int) = false
    }
    private val tabla = JTable(modelo)
    private val marcador = Etiqueta(" ")
    private val detalle = Tema.subtitulo("Abre una carpeta con un expediente para auditarlo.")
    private var carpeta: File? = null
    private var ultimo: Auditor.Resultado? = null
    /**
     * Cached root panel, built once by componente(). It is also the parent of the chooser and
     * message dialogs, and stays null until componente() has run.
     */
    private var componente: JComponent? = null

    override fun componente(): JComponent {
        componente?.let { return it }

        val raiz = JPanel(BorderLayout())

        val barra = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            background = Tema.FONDO
            border = Tema.margen(10, 16, 10, 16)
        }
        barra.add(Boton("Abrir expediente y auditar").apply { addActionListener { elegirYAuditar() } })
        barra.add(Box.createHorizontalStrut(8))
        barra.add(Boton("Repetir auditoría").apply { addActionListener { carpeta?.let { auditar(it) } } })
        barra.add(Box.createHorizontalStrut(18))
        barra.add(detalle)
        barra.add(Box.createHorizontalGlue())
        raiz.add(barra, BorderLayout.NORTH)

        // Indices 3, 4 and 5 are the height-match, volume-match and percentage columns in the
        // model header.
        Tema.tabla(tabla, columnasCalculadas = setOf(3, 4, 5))
        raiz.add(JScrollPane(tabla), BorderLayout.CENTER)

        marcador.font = Tema.fuente(14f, negrita = true)
        raiz.add(JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(12, 16, 12, 16))
            add(marcador, BorderLayout.NORTH)
            add(Etiqueta(
                "<html><i>Una venta al 100 % es reproducible con las ecuaciones actuales. " +
                "Por debajo, se calculó con una versión anterior: revísala antes de usarla " +
                "como referencia. La columna de altura es el diagnóstico, porque donde " +
                "falla la altura falla el volumen.</i></html>")
                .apply { font = Tema.fuente(11.5f); foreground = Tema.TINTA_SUAVE },
                BorderLayout.SOUTH)
        }, BorderLayout.SOUTH)
        componente = raiz
        return raiz
    }


    private fun dato(titulo: String, valor: String): JPanel {
        val p = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(0, 0, 12, 0)
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 46)
        }
        p.add(Etiqueta(titulo, true).apply {
            font = Tema.fuente(9.5f, negrita = true); foreground = Tema.TINTA_SUAVE
        }, BorderLayout.NORTH)
        p.add(JLabel(valor).apply { font = Tema.fuente(13f, negrita = true); foreground = Tema.TINTA },
            BorderLayout.CENTER)
        return p
    }

    private fun elegirYAuditar() {
        val selector = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = Idiomas.t("Elige la carpeta del expediente")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        // Cancelling leaves carpeta, the saved preference and the current table unchanged.
        if (selector.showOpenDialog(componente) != JFileChooser.APPROVE_OPTION) return
        carpeta = selector.selectedFile
        // The folder is remembered before the audit runs, so it is kept even if the audit then
        // fails.
        Preferencias.guardarUltimaCarpeta(selector.selectedFile)
        auditar(selector.selectedFile)
    }

    private fun auditar(dir: File) {
        // Busy state is switched on here, on the Swing thread, and switched off first thing in
        // done(), whatever the outcome.
        estado.ocupado(true, "Recalculando el volumen de cada árbol")
        detalle.text = "Auditando ${dir.name}"

        object : SwingWorker<Auditor.Resultado?, Unit>() {
            /**
             * Runs off the Swing thread. A null result from Auditor.analizar means the folder
             * lacks the tables named in the warning below.
             */
            override fun doInBackground() = Auditor.analizar(dir)

            override fun done() {
                estado.ocupado(false)
                // A thrown exception is reported with its cause; a null result takes the "missing tables" path.
                val intento = runCatching { get() }
                intento.exceptionOrNull()?.let { e ->
                    val causa = (e as? ExecutionException)?.cause ?: e
                    causa.printStackTrace()
                    detalle.text = "Error al auditar ${dir.name}"
                    JOptionPane.showMessageDialog(componente,
                        Idiomas.t("No se pudo auditar la carpeta.") + "\n" + (causa.message ?: causa.toString()),
                        Idiomas.t("No se puede auditar"), JOptionPane.ERROR_MESSAGE)
                    // Returning here keeps the rows and summary from the previous audit in place.
                    return
                }
                val r = intento.getOrNull()
                if (r == null) {
                    detalle.text = "Sin tablas de censo"
                    JOptionPane.showMessageDialog(componente,
                        Idiomas.t("Esta carpeta no tiene las tablas necesarias para auditar.\nHacen falta ventas, unidades, especies y árboles."),
                        Idiomas.t("No se puede auditar"), JOptionPane.WARNING_MESSAGE)
                    return
                }
                ultimo = r
                // Rows are cleared only once a usable result exists, so a failed audit never
                // empties the table.
                modelo.setRowCount(0)
                // The name gets a suffix when some trees lack data, so a sale with 2 such trees
                // shows "   (2 sin datos)" after its name. Percentage and deviation are stored as
                // formatted strings with one and three decimals.
                r.filas.forEach { fila ->
                    modelo.addRow(arrayOf(
                        fila.venta,
                        fila.nombre + if (fila.sinDatos > 0) "   (" + "${fila.sinDatos} sin datos" + ")" else "",
                        fila.arboles,
                        fila.alturasIguales,
                        fila.iguales,
                        "%.1f".format(fila.porcentaje),
                        "%.3f".format(fila.desvio)
                    ))
                }
                // Sales with no trees are excluded, so a sale at 0 of 0 does not count as
                // reproducible, while one at 40 of 40 does.
                val ventasPerfectas = r.filas.count { it.arboles > 0 && it.iguales == it.arboles }
                // %,d groups digits by the default locale, and %% prints a literal percent sign.
                // For example, 1234 of 1300 trees at 94.9 gives "1,234 de 1,300 árboles (94.9 %)"
                // under an English locale.
                marcador.text = "$ventasPerfectas de ${r.filas.size} ventas reproducibles al 100 %" +
                    "   ·   " + "%,d de %,d árboles (%.1f %%)".format(r.iguales, r.arboles, r.porcentaje)
                // Colour follows the overall percentage: 99 or more is CORRECTO, 80 up to below 99
                // is AVISO, and anything lower is ERROR. So 94.9 falls on AVISO.
                marcador.foreground = when {
                    r.porcentaje >= 99 -> Tema.CORRECTO
                    r.porcentaje >= 80 -> Tema.AVISO
                    else -> Tema.ERROR
                }
                detalle.text = dir.name
                estado.informar("Auditoría terminada")
            }
        }.execute()
    }
}
