/*
 * Audits a dossier folder chosen by the user and shows the results in a read-only table with a
 * coloured summary line. The folder pick stores the directory in carpeta, so "Repetir auditoria"
 * can rerun on the same folder. Auditor.analizar runs inside a SwingWorker off the event thread.
 * Its done() callback, back on the event thread, clears the busy state and then either reports an
 * error or missing tables, or rewrites modelo, marcador and detalle. componente() builds the panel
 * tree once and caches it, and the dialogs use that cached panel as their parent.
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
import java.io.File
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JTable
import javax.swing.SwingWorker
import javax.swing.table.DefaultTableModel

/** Recalcula el volumen guardado en un expediente y senala cuales no se
    reproducen con las ecuaciones actuales. */
class ModuloAuditoria(private val estado: BarraEstado) : Modulo {

    override val id = "auditoria"
    override val titulo = "Auditoria de volumen"
    override val descripcion = "Recalcula el volumen guardado en un expediente y senala cual ya no se reproduce con las ecuaciones actuales."
    override val grupo = Modulo.Grupo.CONTROL

    /**
     * Seven fixed columns that start with no rows. Editing is refused for every cell, so the table
     * only displays audit results.
     */
    private val modelo = object : DefaultTableModel(
        arrayOf<Any>("Venta", "Nombre", "Arboles", "Altura igual", "Volumen igual", "%", "Desvio m3"), 0) {
        override fun isCellEditable(f: Int, c: Int) = false
    }

    private val tabla = JTable(modelo)

    private val marcador = Etiqueta(" ")
    private val detalle = Tema.subtitulo("Abre una carpeta con un expediente para auditarlo.")

    private var carpeta: File? = null
    private var ultimo: Auditor.Resultado? = null

    /**
     * Stays null until the first componente() call builds the panel, and holds that panel
     * afterwards.
     */
    private var componente: JComponent? = null

    override fun componente(): JComponent {
        // Later calls return the same panel instead of building a second tree around the shared
        // table and labels.
        componente?.let { return it }

        val raiz = javax.swing.JPanel(java.awt.BorderLayout())

        val barra = javax.swing.JPanel().apply {
            layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.X_AXIS)
            background = Tema.FONDO
            border = Tema.margen(10, 16, 10, 16)
            val abrir = Boton("Abrir expediente y auditar...")
            abrir.addActionListener { elegirYAuditar() }
            val repetir = Boton("Repetir auditoria")
            // Does nothing until a folder has been chosen at least once, because carpeta starts as
            // null.
            repetir.addActionListener { carpeta?.let { auditar(it) } }
            add(abrir)
            add(javax.swing.Box.createHorizontalStrut(8))
            add(repetir)
            add(javax.swing.Box.createHorizontalStrut(18))
            add(detalle)
            add(javax.swing.Box.createHorizontalGlue())
        }
        raiz.add(barra, java.awt.BorderLayout.NORTH)

        // The indexes 3, 4 and 5 are the zero-based positions of the "Altura igual", "Volumen
        // igual" and "%" columns.
        Tema.tabla(tabla, setOf(3, 4, 5))
        raiz.add(javax.swing.JScrollPane(tabla), java.awt.BorderLayout.CENTER)

        marcador.font = Tema.fuente(14f, true)
        val pie = javax.swing.JPanel(java.awt.BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(
                Tema.separadorSuperior(), Tema.margen(12, 16, 12, 16))
            add(marcador, java.awt.BorderLayout.NORTH)
            val nota = Etiqueta(
                "<html><i>Una venta al 100 % es reproducible con las ecuaciones actuales. Por debajo, " +
                    "se calculo con una version anterior: revisala antes de usarla como referencia. La " +
                    "columna de altura es el diagnostico, porque donde falla la altura falla el volumen.</i></html>")
            nota.font = Tema.fuente(11.5f)
            nota.foreground = Tema.TINTA_SUAVE
            add(nota, java.awt.BorderLayout.SOUTH)
        }
        raiz.add(pie, java.awt.BorderLayout.SOUTH)

        componente = raiz
        return raiz
    }

    private fun dato(titulo: String, valor: String) = javax.swing.JPanel(java.awt.BorderLayout()).apply {
        background = Tema.PANEL
        border = Tema.margen(0, 0, 12, 0)
        alignmentX = 0f
        maximumSize = java.awt.Dimension(Int.MAX_VALUE, 46)
        add(Etiqueta(titulo, true).apply { font = Tema.fuente(9.5f, true); foreground = Tema.TINTA_SUAVE }, java.awt.BorderLayout.NORTH)
        add(javax.swing.JLabel(valor).apply { font = Tema.fuente(13f, true); foreground = Tema.TINTA }, java.awt.BorderLayout.CENTER)
    }

    /**
     * Only directories can be picked, and the chooser opens at the last remembered folder when
     * there is one. On approval, the folder is stored in carpeta and in the preferences before the
     * audit starts.
     */
    private fun elegirYAuditar() {
        val chooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = Idiomas.t("Elige la carpeta del expediente")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        // Cancelling or closing the dialog leaves carpeta, the preferences and the current table
        // unchanged.
        if (chooser.showOpenDialog(componente) != JFileChooser.APPROVE_OPTION) return
        carpeta = chooser.selectedFile
        Preferencias.guardarUltimaCarpeta(chooser.selectedFile)
        auditar(chooser.selectedFile)
    }

    private fun auditar(dir: File) {
        // The busy state is cleared as the first step of done(), so it is cleared after success,
        // after an exception and after a null result alike.
        estado.ocupado(true, "Recalculando el volumen de cada arbol...")
        detalle.text = "Auditando ${dir.name}..."
        object : SwingWorker<Auditor.Resultado?, Unit>() {
            override fun doInBackground() = Auditor.analizar(dir)
            override fun done() {
                estado.ocupado(false)
                // An exception thrown by the analysis is shown with its cause; a null result shows
                // the missing-tables warning. The previous table and ultimo are kept.
                val intento = runCatching { get() }
                intento.exceptionOrNull()?.let { e ->
                    val causa = (e as? java.util.concurrent.ExecutionException)?.cause ?: e
                    detalle.text = "Error al auditar"
                    JOptionPane.showMessageDialog(componente,
                        Idiomas.t("No se pudo auditar esta carpeta.") + "\n" + (causa.message ?: causa.javaClass.simpleName),
                        Idiomas.t("No se puede auditar"), JOptionPane.ERROR_MESSAGE)
                    return
                }
                val r = intento.getOrNull()
                if (r == null) {
                    detalle.text = "Sin tablas de censo"
                    JOptionPane.showMessageDialog(componente,
                        Idiomas.t("Esta carpeta no tiene las tablas necesarias para auditar.\nHacen falta ventas, unidades, especies y arboles."),
                        Idiomas.t("No se puede auditar"), JOptionPane.WARNING_MESSAGE)
                    return
                }
                ultimo = r
                // Clearing the rows first makes a repeated audit replace the old rows instead of
                // appending to them.
                modelo.rowCount = 0
                for (fila in r.filas) {
                    // A row with sinDatos = 3 gets "   (3 sin datos)" after its name. The
                    // percentage is formatted with one decimal and the deviation with three, using
                    // the default locale's decimal separator.
                    modelo.addRow(arrayOf<Any>(
                        fila.venta,
                        fila.nombre + if (fila.sinDatos > 0) "   (${fila.sinDatos} sin datos)" else "",
                        fila.arboles, fila.alturasIguales, fila.iguales,
                        "%.1f".format(fila.porcentaje), "%.3f".format(fila.desvio)))
                }
                // Ventas con arboles en las que todos reproducen su volumen.
                val ok = r.filas.count { it.arboles > 0 && it.iguales == it.arboles }
                // Sales with zero trees never count as reproducible but still count in the total.
                // For example, 10 rows with 7 fully matching and 1 empty give "7 de 10". %,d adds
                // locale grouping separators, and %% prints a literal percent sign.
                marcador.text = "$ok de ${r.filas.size} ventas reproducibles al 100 %   ·   " +
                    "%,d de %,d arboles (%.1f %%)".format(r.iguales, r.arboles, r.porcentaje)
                // The thresholds are checked from the top down. For example, 99.0 is CORRECTO,
                // 85.0 is AVISO and 79.9 is ERROR.
                marcador.foreground = when {
                    r.porcentaje >= 99 -> Tema.CORRECTO
                    r.porcentaje >= 80 -> Tema.AVISO
                    else -> Tema.ERROR
                }
                // The bare folder name replaces the "Auditando ..." text only on success. The
                // error branches leave their own status text instead.
                detalle.text = dir.name
                estado.informar("Auditoria terminada")
            }
        }.execute()
    }
}
