/*
 * Shows a modal dialog where the user picks a volume equation from the regional catalogue or types
 * one by hand, and returns the choice as an EcuacionElegida, or null. elegir builds both tabs,
 * wires the search field and country combo to refrescarLista, and reads the result after the modal
 * dialog closes. refrescarLista queries the catalogue, fills the ModeloEcuaciones table model and
 * selects the first row. Each table selection rebuilds the details panel through refrescarFicha,
 * which stacks one dato block per field the equation has.
 */
package com.belleno.escritorio.ui

import com.talbetec.data.RegionalEquation
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.AbstractTableModel

/**
 * Selector de ecuación de volumen: catálogo regional, búsqueda, filtrado por país,
 * ficha metodológica y posibilidad de escribir una ecuación propia.
 */
object DialogoEcuaciones {

    /**
     * Always the first combo entry; refrescarLista maps it to a null country, so no country filter
     * applies.
     */
    private const val TODOS = "Todos los paises"

    /**
     * Blocks until the dialog closes and returns the equation accepted, or null on cancel, window
     * close or no valid input. soloCatalogo and soloManual hide the manual or the catalogue tab.
     */
    fun elegir(
        padre: Component?,
        formulaActual: String = "",
        soloCatalogo: Boolean = false,
        soloManual: Boolean = false
    ): EcuacionElegida? {
        // The catalogue is loaded before paises(), buscar(), version and todas() are read below.
        CatalogoEcuaciones.cargar()
        // A null or non-Container padre falls back to a fresh JPanel, which has no window
        // ancestor, so the dialog is created with no owner.
        val ventana = SwingUtilities.getWindowAncestor(padre as? Container ?: JPanel())
        val dialogo = JDialog(ventana, "Elegir ecuacion de volumen", Dialog.ModalityType.APPLICATION_MODAL)
        dialogo.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        // Written only by the accept listener and read after the modal dialog is hidden.
        var elegida: EcuacionElegida? = null

        // --- Catálogo ---
        val busqueda = JTextField(24)
        val pais = JComboBox(arrayOf(TODOS).plus(CatalogoEcuaciones.paises()))
        val modelo = ModeloEcuaciones()
        val tabla = JTable(modelo)
        val ficha = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.PANEL
            border = Tema.margen(12, 14, 12, 14)
        }
        // One shared refresh, so typing, deleting and picking a country all re-run the same query
        // and keep the details panel in step.
        val actualizar = { refrescarLista(busqueda, pais, modelo, tabla, ficha) }
        busqueda.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = actualizar()
            override fun removeUpdate(e: DocumentEvent) = actualizar()
            override fun changedUpdate(e: DocumentEvent) = actualizar()
        })
        pais.addActionListener { actualizar() }

        Tema.tabla(tabla)
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        tabla.selectionModel.addListSelectionListener {
            // Intermediate events while a selection is still being dragged are skipped, so the
            // details panel is rebuilt only once per settled selection.
            if (!it.valueIsAdjusting) refrescarFicha(ficha, tabla, modelo)
        }
        // Only the first three columns get a preferred width; the year column keeps the table
        // default.
        tabla.columnModel.getColumn(0).preferredWidth = 200
        tabla.columnModel.getColumn(1).preferredWidth = 260
        tabla.columnModel.getColumn(2).preferredWidth = 110

        val barra = JPanel(FlowLayout(FlowLayout.LEFT, 8, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
            add(Etiqueta("Buscar:"))
            add(busqueda)
            add(Etiqueta("Pais:"))
            add(pais)
        }
        val panelCatalogo = JPanel(BorderLayout()).apply {
            add(barra, BorderLayout.NORTH)
            add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(tabla), JScrollPane(ficha)).apply {
                resizeWeight = 0.6
                dividerLocation = 560
            }, BorderLayout.CENTER)
        }

        // --- Manual ---
        val manual = JTextField(formulaActual, 40)
        val panelManual = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.PANEL
            border = Tema.margen(18, 18, 18, 18)
            val t = Tema.titulo("Escribir la ecuación a mano", 14f)
            t.alignmentX = Component.LEFT_ALIGNMENT
            add(t)
            add(Box.createVerticalStrut(6))
            val ayuda = Tema.subtitulo(
                "<html>Variables: <b>D</b> diametro en cm y <b>H</b> altura en m.<br>" +
                    "Admite + - * / ^ y las funciones ln, log, exp, sqrt y pi.<br><br>Ejemplos:<br>" +
                    "&nbsp;&nbsp;0.7854*(D/100)^2*H*0.5  &nbsp;&nbsp;cilindro con factor de forma 0.5<br>" +
                    "&nbsp;&nbsp;0.0000282*D^2*H-0.0094 &nbsp;&nbsp;pino ocote</html>"
            )
            ayuda.alignmentX = Component.LEFT_ALIGNMENT
            add(ayuda)
            add(Box.createVerticalStrut(14))
            manual.alignmentX = Component.LEFT_ALIGNMENT
            manual.maximumSize = java.awt.Dimension(Int.MAX_VALUE, 32)
            add(rotulo("Formula"))
            add(manual)
        }
        val nombreManual = JTextField("Ecuacion propia", 40)
        val fuenteManual = JTextField("", 40)
        nombreManual.alignmentX = Component.LEFT_ALIGNMENT
        fuenteManual.alignmentX = Component.LEFT_ALIGNMENT
        nombreManual.maximumSize = java.awt.Dimension(Int.MAX_VALUE, 32)
        fuenteManual.maximumSize = java.awt.Dimension(Int.MAX_VALUE, 32)
        fuenteManual.toolTipText = Idiomas.t("Autor, año, publicación")
        panelManual.add(Box.createVerticalStrut(12))
        panelManual.add(rotulo("Nombre de la ecuacion"))
        panelManual.add(nombreManual)
        panelManual.add(Box.createVerticalStrut(12))
        panelManual.add(rotulo("Fuente"))
        panelManual.add(fuenteManual)
        panelManual.add(Box.createVerticalGlue())

        val pestanas = JTabbedPane().apply {
            if (!soloManual) addTab(Idiomas.t("Del catalogo"), panelCatalogo)
            if (!soloCatalogo) addTab(Idiomas.t("Escribirla a mano"), panelManual)
        }

        val aceptar = Boton("Usar esta ecuación")
        val cancelar = Boton("Cancelar")
        aceptar.addActionListener {
            // Tab index 1 is the manual tab only when both tabs exist. With soloManual the manual
            // tab is index 0, so the flag decides instead.
            val manualActiva = soloManual || pestanas.selectedIndex == 1
            elegida = if (!manualActiva) {
                val idx = tabla.selectedRow
                // The view row is mapped to the model index, and getOrNull yields null rather than
                // throwing if the index is out of range.
                val eq = if (idx >= 0) modelo.filas.getOrNull(tabla.convertRowIndexToModel(idx)) else null
                eq?.let { EcuacionElegida(it.belleNoFormula, it.displayName, it) }
            } else {
                val formula = manual.text.trim()
                if (formula.isNotEmpty()) {
                    val nombre = nombreManual.text.trim().ifBlank { "Ecuacion propia" }
                    // The equation reference is null here, which marks a hand-written formula; a
                    // blank name falls back to the default label.
                    EcuacionElegida(formula, nombre, null, fuenteManual.text.trim())
                } else null
            }
            // With no row selected or an empty formula, elegida stays null and the dialog stays
            // open, so the user can correct the input.
            if (elegida != null) dialogo.dispose()
        }
        cancelar.addActionListener { dialogo.dispose() }

        val pie = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorSuperior()
            val nota = Etiqueta(
                "Catalogo version ${CatalogoEcuaciones.version} · ${CatalogoEcuaciones.todas().size} ecuaciones"
            )
            nota.font = Tema.fuente(11.5f)
            nota.foreground = Tema.TINTA_SUAVE
            add(nota)
            add(cancelar)
            add(aceptar)
        }
        dialogo.contentPane.layout = BorderLayout()
        dialogo.contentPane.add(pestanas, BorderLayout.CENTER)
        dialogo.contentPane.add(pie, BorderLayout.SOUTH)
        // Enter anywhere in the dialog triggers the accept button.
        dialogo.rootPane.defaultButton = aceptar
        // The manual-only layout has no table and details split, so it uses a smaller window.
        dialogo.preferredSize = if (soloManual) java.awt.Dimension(680, 470) else java.awt.Dimension(1000, 580)
        dialogo.pack()
        dialogo.setLocationRelativeTo(ventana)
        // The first fill must happen before setting the dialog visible, because that call blocks
        // until the dialog is closed.
        refrescarLista(busqueda, pais, modelo, tabla, ficha)
        // Being application-modal, this returns only after dispose() from accept, cancel or the
        // window close button.
        dialogo.isVisible = true
        return elegida
    }

    /**
     * Small caption placed above each field in the manual tab.
     */
    private fun rotulo(texto: String): JLabel {
        return Etiqueta(texto, true).apply {
            font = Tema.fuente(9.5f, true)
            foreground = Tema.TINTA_SUAVE
            alignmentX = Component.LEFT_ALIGNMENT
            border = Tema.margen(0, 0, 3, 0)
        }
    }

    /**
     * Builds one caption-and-value block for the details panel. resaltado switches the value to a
     * bold 13-point font.
     */
    private fun dato(titulo: String, valor: String, resaltado: Boolean = false): JPanel {
        val p = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            alignmentX = Component.LEFT_ALIGNMENT
            border = Tema.margen(0, 0, 10, 0)
        }
        val t = Etiqueta(titulo, true).apply {
            font = Tema.fuente(9.5f, true)
            foreground = Tema.TINTA_SUAVE
        }
        // Wrapping the value in html lets long text such as citations wrap across lines inside the
        // label.
        val v = Etiqueta("<html>${valor}</html>").apply {
            font = Tema.fuente(if (resaltado) 13f else 12.5f, resaltado)
            foreground = Tema.TINTA
        }
        p.add(t, BorderLayout.NORTH)
        p.add(v, BorderLayout.CENTER)
        return p
    }

    /**
     * Rebuilds the details panel from scratch for the selected row, or shows a prompt when nothing
     * is selected.
     */
    private fun refrescarFicha(ficha: JPanel, tabla: JTable, modelo: ModeloEcuaciones) {
        // Clearing first stops blocks from an earlier selection from piling up.
        ficha.removeAll()
        val fila = tabla.selectedRow
        val eq = if (fila >= 0) modelo.filas.getOrNull(tabla.convertRowIndexToModel(fila)) else null
        if (eq == null) {
            ficha.add(Tema.subtitulo("Elige una ecuación para ver su ficha."))
        } else {
            ficha.add(dato("Ecuacion", eq.belleNoFormula, true))
            ficha.add(dato("Especie", eq.scientificName.ifBlank { eq.displayName }))
            ficha.add(dato("Variables", eq.variables.joinToString(", ").ifBlank { "-" }))
            ficha.add(dato("Tipo de volumen", eq.volumeType.ifBlank { "-" }))
            ficha.add(dato("Corteza", eq.bark))
            // Nullable fields add a block only when present. For example, a DAP range of
            // 10.0..60.0 prints as "10 a 60 cm", because %.0f rounds away the decimals.
            eq.dbhRangeCm?.let { ficha.add(dato("Rango de DAP", "%.0f a %.0f cm".format(it.start, it.endInclusive))) }
            eq.heightRangeM?.let { ficha.add(dato("Rango de altura", "%.0f a %.0f m".format(it.start, it.endInclusive))) }
            eq.sampleSize?.let { ficha.add(dato("Arboles del ajuste", it.toString())) }
            // Uses the default locale, so 0.95 prints as 0.9500 or 0,9500 depending on the
            // machine.
            eq.r2?.let { ficha.add(dato("R2", "%.4f".format(it))) }
            ficha.add(dato("Fuente", eq.citaCompleta.ifBlank { eq.sourceTitle }))
            if (eq.limitations.isNotBlank()) ficha.add(dato("Limitaciones", eq.limitations))
            // The warning appears when the model is logarithmic and bias correction is reported as
            // false or not reported at all (null).
            if (eq.esLogaritmica && eq.biasCorrectionReported != true) {
                ficha.add(dato("Aviso", "Modelo logaritmico sin correccion de sesgo informada."))
            }
        }
        ficha.add(Box.createVerticalGlue())
        // Swing does not re-lay out or repaint a container on its own after children are removed
        // and added, so both calls are needed.
        ficha.revalidate()
        ficha.repaint()
    }

    /**
     * Re-runs the catalogue search with the current text and country, then selects the first
     * result.
     */
    private fun refrescarLista(
        busqueda: JTextField,
        pais: JComboBox<String>,
        modelo: ModeloEcuaciones,
        tabla: JTable,
        ficha: JPanel
    ) {
        val texto = busqueda.text
        val p = (pais.selectedItem as? String)?.takeIf { it != TODOS }
        modelo.mostrar(CatalogoEcuaciones.buscar(texto, p))
        // With results, row 0 is selected so the details panel always shows something; an empty
        // result leaves no selection.
        if (modelo.rowCount > 0) tabla.setRowSelectionInterval(0, 0)
        // The explicit call covers the empty result, where no selection change shows the prompt.
        refrescarFicha(ficha, tabla, modelo)
    }

    /**
     * Read-only table model over the current search results; rows are swapped whole through
     * mostrar.
     */
    private class ModeloEcuaciones : AbstractTableModel() {
        private val columnas = arrayOf("Especie", "Ecuacion", "Pais", "Anio")
        /**
         * Only mostrar replaces the list, so the table events and the rows stay in step.
         */
        var filas: List<RegionalEquation> = emptyList()
            private set

        fun mostrar(nuevas: List<RegionalEquation>) {
            filas = nuevas
            // Tells the table the whole row set changed, so it reloads its row count and all
            // cells.
            fireTableDataChanged()
        }

        override fun getRowCount() = filas.size
        override fun getColumnCount() = columnas.size
        override fun getColumnName(c: Int) = columnas[c]
        override fun isCellEditable(f: Int, c: Int) = false

        override fun getValueAt(f: Int, c: Int): String {
            // A stale index yields a blank cell instead of an exception.
            val e = filas.getOrNull(f) ?: return ""
            return when (c) {
                // Uses the scientific name, falling back to the display name when it is blank; the
                // details panel does the same.
                0 -> e.scientificName.ifBlank { e.displayName }
                1 -> e.belleNoFormula
                2 -> e.country
                else -> e.year?.toString() ?: ""
            }
        }
    }
}
