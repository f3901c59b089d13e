/*
 * Runs a modal dialog to enter or edit one felled tree measured by sections: identifier, species,
 * DAP, standing total height, stump height and a table of height/diameter rows. Every edit to the
 * table, the DAP or the total height calls revisar. It checks the rows with ValidacionSecciones,
 * builds a provisional tree through construir, flags suspicious slices, redraws the stem and
 * recomputes the measured volume and form factor. Guardar runs construir again with its warnings
 * on and asks before overwriting a clashing identifier. It then writes the tree into the study
 * through InventariosAhusamiento and closes the dialog. Callers use the companion's abrir, which
 * blocks while the dialog is open and then returns guardado.
 */
package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.analisis.ValidacionSecciones
import com.belleno.escritorio.automatizacion.motivoEnPalabras
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.SelectorEspecie
import com.belleno.escritorio.ui.TablaExcel
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.RodajaSospechosa
import com.talbetec.calc.RodajasSospechosas
import com.talbetec.calc.SeccionFuste
import com.talbetec.calc.StemSectionEngine

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel

/**
 * Medicion por secciones de un arbol apeado: la tabla de rodajas (altura y
 * diametro), el fuste dibujado al lado y el volumen medido.
 *
 * Devuelve el arbol guardado, o null si se cancelo.
 */
class VentanaSecciones private constructor(
    padre: Window,
    estudio: EstudioAhusamiento,
    private val original: ArbolSeccionado?,
) : JDialog(
    padre,
    if (original == null) "Arbol apeado nuevo" else "Arbol ${original.id}",
    Dialog.ModalityType.APPLICATION_MODAL,
) {
    /** Se sustituye por el estudio actualizado al guardar el arbol. */
    private var estudio: EstudioAhusamiento = estudio

    /** Null hasta que el usuario pulsa Guardar. */
    var guardado: ArbolSeccionado? = null
        /**
         * Only guardar assigns it, right before dispose, so a caller reading it after the dialog
         * closes gets null unless a save went through.
         */
        private set

    private val id = JTextField(12)
    private val especie = SelectorEspecie()
    private val dap = JTextField(8)
    private val alturaTotal = JTextField(8)
    private val tocon = JTextField(8)

    /**
     * Two text columns, all cells editable; values stay as the typed strings and are parsed on
     * every read by numeroDe, so a cell that does not parse just drops its row from leerFilas
     * instead of raising an error.
     */
    private val modelo = object : DefaultTableModel(arrayOf("Altura (m)", "Diametro (cm)"), 0) {
        override fun isCellEditable(f: Int, c: Int) = true
    }
    private val tabla = JTable(modelo)
    private val avisos = Texto.parrafo("", Tema.TINTA_SUAVE, 12f)
    private val resumen = Etiqueta(" ")
    private val dibujo = DibujoDelFuste()

    /** Filas a las que hay que llamarle la atencion. */
    private var filasConProblema: Set<Int> = emptySet()

    /**
     * The layout is built first and the table styled. Rows are loaded next, and only then are the
     * listeners attached.
     */
    init {
        val cuerpo = JPanel(BorderLayout())
        cuerpo.background = Tema.PANEL

        // Izquierda: la captura. Derecha: el fuste dibujado y el volumen.
        val izquierda = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            add(datosDelArbol(), BorderLayout.NORTH)
            add(panelSecciones(), BorderLayout.CENTER)
        }
        // With resizeWeight 0.68 the capture side takes 68% of any extra width when the dialog is
        // widened, and the stem drawing takes the rest.
        val division = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, izquierda, panelDibujo()).apply {
            resizeWeight = 0.68
            border = null
            dividerSize = 6
        }
        cuerpo.add(division, BorderLayout.CENTER)
        cuerpo.add(pie(), BorderLayout.SOUTH)
        contentPane.add(cuerpo)

        Tema.tabla(tabla)
        tabla.rowHeight = 30
        tabla.font = Tema.fuente(14f)
        tabla.tableHeader.font = Tema.fuente(12f, Tema.Peso.MEDIA)
        tabla.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        tabla.componentPopupMenu = menuDeFila()
        // Pegado desde Excel y demas atajos de hoja de calculo en la tabla.
        TablaExcel.instalar(tabla) { arrayOf("", "") }

        // Runs before the model and field listeners are attached, so filling the initial rows does
        // not fire revisar once per addRow.
        cargar()

        // Cada cambio en la tabla vuelve a revisar.
        modelo.addTableModelListener { revisar() }
        // Cambiar el DAP o la altura total tambien vuelve a revisar.
        listOf(dap, alturaTotal).forEach {
            it.document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent) = revisar()
                override fun removeUpdate(e: DocumentEvent) = revisar()
                override fun changedUpdate(e: DocumentEvent) = revisar()
            })
        }
        // One explicit pass so warnings, drawing and summary reflect the loaded data before the
        // user types anything.
        revisar()

        // The size is 86% of the screen clamped to 980–1500 by 620–1000. On a 1920×1080 screen
        // that gives 1651×928, clamped to 1500×928; on 1366×768 it gives 1174×660.
        val pantalla = Toolkit.getDefaultToolkit().screenSize
        preferredSize = Dimension(
            (pantalla.width * 0.86).toInt().coerceIn(980, 1500),
            (pantalla.height * 0.86).toInt().coerceIn(620, 1000),
        )
        minimumSize = Dimension(900, 580)
        pack()
        setLocationRelativeTo(padre)
    }

    // ── los datos del arbol ────────────────────────────────────────────

    private fun datosDelArbol(): JComponent {
        val cabecera = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(14, 16, 6, 16)
            add(Tema.titulo("Datos del arbol", 14f), BorderLayout.NORTH)
            add(
                Texto.parrafo(
                    "La altura total es la del arbol EN PIE, antes de apearlo: es la que divide a la altura de cada rodaja para obtener la altura relativa, que es la variable de la curva. Sin ella el arbol no entra en el ajuste.",
                    Tema.TINTA_SUAVE, 12f,
                ),
                BorderLayout.CENTER,
            )
        }

        val rejilla = JPanel(GridBagLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(6, 16, 12, 16)
        }
        val c = GridBagConstraints().apply {
            insets = Insets(4, 4, 4, 10)
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
        }

        var fila = 0
        // Lays out one grid row per call: label in column 0 and field in column 1, plus an
        // optional second pair in columns 2 and 3. Labels get weight 0 and fields weight 1, so
        // only the fields stretch. The shared counter fila moves to the next grid row afterwards.
        fun par(e1: String, c1: Component, a1: String, e2: String? = null, c2: Component? = null, a2: String = "") {
            c.weightx = 0.0; c.gridx = 0; c.gridy = fila
            rejilla.add(etiqueta(e1, a1), c)
            c.weightx = 1.0; c.gridx = 1
            (c1 as? JComponent)?.toolTipText = Idiomas.t(a1)
            rejilla.add(c1, c)
            if (e2 != null && c2 != null) {
                c.weightx = 0.0; c.gridx = 2
                rejilla.add(etiqueta(e2, a2), c)
                c.weightx = 1.0; c.gridx = 3
                (c2 as? JComponent)?.toolTipText = Idiomas.t(a2)
                rejilla.add(c2, c)
            }
            fila++
        }

        // Fixed preferred sizes keep the short numeric fields from collapsing to their column
        // count inside the grid.
        listOf(id, dap, alturaTotal, tocon).forEach { it.preferredSize = Dimension(120, 28) }
        especie.preferredSize = Dimension(230, 30)

        par("Identificador", id,
            "Como llamas a este arbol: el numero de la ficha de campo.",
            "Especie", especie,
            "Se busca en el catalogo. Pulsa el boton de la derecha para elegirla.")
        par("DAP (cm)", dap,
            "Diametro normal, medido a 1.30 m sobre el suelo.",
            "Altura total (m)", alturaTotal,
            "Altura del arbol completo en pie, antes de cortarlo.")
        par("Altura del tocon (m)", tocon,
            "Altura del corte sobre el suelo. Habitualmente 0.30 m.")

        return JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
            add(cabecera, BorderLayout.NORTH)
            add(rejilla, BorderLayout.CENTER)
        }
    }

    private fun etiqueta(texto: String, ayuda: String): Etiqueta =
        Etiqueta(texto).apply {
            font = Tema.fuente(12.5f)
            foreground = Tema.TINTA_SUAVE
            toolTipText = ayuda
        }

    // ── la tabla de mediciones ─────────────────────────────────────────

    private fun panelSecciones(): JComponent {
        val panel = JPanel(BorderLayout()).apply { background = Tema.PANEL }

        val cabecera = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(12, 16, 6, 16)
            add(Tema.titulo("Rodajas medidas", 14f), BorderLayout.NORTH)
            add(
                Texto.parrafo(
                    "Una fila por medicion: a que altura sobre el suelo mediste y que diametro salio. No hace falta ordenarlas. Escribe y pulsa Intro para bajar, o pega dos columnas desde Excel con Ctrl+V.",
                    Tema.TINTA_SUAVE, 12f,
                ),
                BorderLayout.CENTER,
            )
        }
        panel.add(cabecera, BorderLayout.NORTH)

        // Las filas con algo que revisar se tintan. Las seleccionadas no se tocan.
        val pintor = object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                t: JTable, v: Any?, sel: Boolean, foco: Boolean, f: Int, col: Int,
            ): Component {
                val comp = super.getTableCellRendererComponent(t, v, sel, foco, f, col)
                // The renderer is a single reused component, so the background must be set on
                // every unselected call. Otherwise a tint from a flagged row would carry over to
                // the next cell painted; selected rows keep the selection colour.
                if (!sel) background = if (f in filasConProblema) Color(255, 234, 232) else Tema.PANEL
                horizontalAlignment = SwingConstants.RIGHT
                border = BorderFactory.createEmptyBorder(0, 8, 0, 8)
                return comp
            }
        }
        // Registered for Any because DefaultTableModel reports Object for every column, so this
        // renderer covers both columns.
        tabla.setDefaultRenderer(Any::class.java, pintor)

        val desplaza = JScrollPane(tabla).apply {
            preferredSize = Dimension(460, 430)
            minimumSize = Dimension(320, 200)
        }
        panel.add(desplaza, BorderLayout.CENTER)

        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 6)).apply {
            background = Tema.PANEL
            add(boton("Anadir rodaja", "Anade una fila vacia al final") {
                // addRow fires a model event, which reruns revisar through the listener installed
                // in init.
                modelo.addRow(arrayOf("", ""))
            })
            add(boton("Insertar arriba", "Inserta una fila justo encima de la marcada") {
                insertarArriba()
            })
            add(boton("Borrar", "Borra solo las filas marcadas") { borrarFilas() })
            add(boton("Ordenar por altura", "Coloca las mediciones de menor a mayor altura") { ordenar() })
            add(boton("Pegar de Excel", "Pega dos columnas copiadas: altura y diametro") { pegar() })
        }

        // Los avisos van debajo de la tabla.
        avisos.border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(8, 16, 8, 16))
        val abajo = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            add(barra, BorderLayout.NORTH)
            add(JScrollPane(avisos).apply {
                border = null
                preferredSize = Dimension(420, 92)
            }, BorderLayout.CENTER)
        }
        panel.add(abajo, BorderLayout.SOUTH)
        return panel
    }

    private fun boton(texto: String, ayuda: String, accion: () -> Unit): Boton =
        Boton(texto).apply {
            toolTipText = ayuda
            addActionListener { accion() }
        }

    /** Menu contextual para editar la tabla por filas. */
    private fun menuDeFila(): JPopupMenu {
        val menu = JPopupMenu()
        menu.add(JMenuItem("Insertar fila encima").apply {
            addActionListener { insertarArriba() }
        })
        menu.add(JMenuItem("Vaciar esta fila").apply {
            addActionListener {
                // selectedRow is the first selected view row. It is converted to a model index
                // before clearing, and each setValueAt triggers its own revisar pass.
                val f = tabla.selectedRow
                if (f >= 0) {
                    val m = tabla.convertRowIndexToModel(f)
                    modelo.setValueAt("", m, 0)
                    modelo.setValueAt("", m, 1)
                }
            }
        })
        menu.addSeparator()
        menu.add(JMenuItem("Borrar esta rodaja").apply {
            addActionListener { borrarFilas() }
        })
        // El clic derecho marca la fila pulsada si no lo estaba ya.
        menu.addPopupMenuListener(object : PopupMenuListener {
            override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
                // mousePosition is null when the pointer is not over the table. The menu then
                // opens without touching the current selection.
                val p = tabla.mousePosition ?: return
                val f = tabla.rowAtPoint(p)
                // A row that is already part of a multi-selection leaves the selection intact, so
                // the menu's delete still acts on every marked row.
                if (f >= 0 && !tabla.isRowSelected(f)) tabla.setRowSelectionInterval(f, f)
            }

            override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}
            override fun popupMenuCanceled(e: PopupMenuEvent) {}
        })
        return menu
    }

    private fun insertarArriba() {
        val vista = tabla.selectedRow
        // With no selection the empty row is appended at the end. Otherwise it goes at the model
        // index of the first selected row, pushing that row down.
        val f = if (vista >= 0) tabla.convertRowIndexToModel(vista) else modelo.rowCount
        modelo.insertRow(f, arrayOf("", ""))
    }

    /** Borra solo las filas marcadas, y de una vez. */
    private fun borrarFilas() {
        // Removing from the highest model index down keeps the lower indices valid while rows
        // disappear one by one.
        val filas = tabla.selectedRows.map { tabla.convertRowIndexToModel(it) }.sortedDescending()
        if (filas.isEmpty()) {
            JOptionPane.showMessageDialog(this, Idiomas.t("Marca la fila que quieras borrar."))
            return
        }
        // Only rows with something typed in either cell count. Marking two empty rows and one
        // filled row asks about one slice, while marking only empty rows deletes them without
        // asking.
        val conDatos = filas.count { f ->
            !modelo.getValueAt(f, 0)?.toString().isNullOrBlank() ||
                !modelo.getValueAt(f, 1)?.toString().isNullOrBlank()
        }
        if (conDatos > 0) {
            val ok = JOptionPane.showConfirmDialog(
                this,
                if (conDatos == 1) "Borrar esa rodaja medida?"
                else "Borrar esas $conDatos rodajas medidas?",
                Idiomas.t("Borrar"), JOptionPane.YES_NO_OPTION,
            )
            if (ok != JOptionPane.YES_OPTION) return
        }
        filas.forEach { modelo.removeRow(it) }
    }

    private fun ordenar() {
        // Rows whose height or diameter does not parse are dropped here. The rest are rewritten
        // with two decimals in height order, followed by three blank rows for further entry.
        val filas = leerFilas().sortedBy { it.first }
        // Clearing and refilling the model fires a model event for each row, so revisar runs
        // repeatedly during the rebuild.
        modelo.rowCount = 0
        filas.forEach { (a, d) -> modelo.addRow(arrayOf(fmt(a), fmt(d))) }
        repeat(3) { modelo.addRow(arrayOf("", "")) }
    }

    /** Dos columnas como se copian de Excel: la altura y el diametro. */
    private fun pegar() {
        // If the clipboard is unavailable or holds no plain text, the failure becomes null and is
        // reported as an empty clipboard.
        val texto = runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String
        }.getOrNull()
        if (texto.isNullOrBlank()) {
            JOptionPane.showMessageDialog(this, Idiomas.t("No hay texto en el portapapeles."))
            return
        }
        var anadidas = 0
        for (linea in texto.lineSequence()) {
            // Con tabulador o punto y coma, la coma es la decimal.
            val separadores = if ('\t' in linea || ';' in linea) charArrayOf('\t', ';') else charArrayOf(',')
            val partes = linea.split(*separadores).map { it.trim() }.filter { it.isNotEmpty() }
            // Lines with fewer than two non-empty fields, such as blank lines or headers, are
            // skipped. Any column past the second is ignored.
            if (partes.size < 2) continue
            val a = partes[0].replace(',', '.').toDoubleOrNull() ?: continue
            val d = partes[1].replace(',', '.').toDoubleOrNull() ?: continue
            // Pasted rows are appended after the existing ones, including any blank rows already
            // in the table.
            modelo.addRow(arrayOf(fmt(a), fmt(d)))
            anadidas++
        }
        JOptionPane.showMessageDialog(
            this,
            if (anadidas > 0) "Se pegaron $anadidas rodajas."
            else "No se reconocio ninguna fila. Copia dos columnas: altura y diametro.",
        )
    }

    // ── el fuste, dibujado ─────────────────────────────────────────────

    private fun panelDibujo(): JComponent {
        val panel = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createMatteBorder(0, 1, 0, 0, Tema.LINEA)
        }

        val cabecera = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(14, 16, 6, 16)
            add(Tema.titulo("El fuste", 14f), BorderLayout.NORTH)
            add(
                Texto.parrafo(
                    "Se dibuja segun se mide. Un 220 tecleado donde iban 22 se ve aqui como un bulto, aunque en la columna de numeros no llame la atencion.",
                    Tema.TINTA_SUAVE, 12f,
                ),
                BorderLayout.CENTER,
            )
        }
        panel.add(cabecera, BorderLayout.NORTH)
        panel.add(dibujo, BorderLayout.CENTER)

        resumen.border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(10, 16, 10, 16))
        resumen.font = Tema.fuente(12.5f)
        resumen.foreground = Tema.TINTA
        panel.add(resumen, BorderLayout.SOUTH)

        panel.preferredSize = Dimension(340, 400)
        panel.minimumSize = Dimension(240, 200)
        return panel
    }

    // ── el pie, y guardar ──────────────────────────────────────────────

    private fun pie(): JComponent {
        val pie = JPanel(FlujoQueEnvuelve(FlowLayout.RIGHT, 8, 10)).apply {
            background = Tema.ALBURA
            border = Tema.separadorSuperior()
        }
        pie.add(boton("Cancelar", "Cierra sin guardar") { dispose() })
        val guardarBoton = boton("Guardar arbol", "Lo guarda en el estudio, en disco") { guardar() }
        pie.add(guardarBoton)
        rootPane.defaultButton = guardarBoton
        return pie
    }

    // ── carga, lectura y revision ──────────────────────────────────────

    private fun cargar() {
        // A new tree gets a proposed identifier, the study's default stump height and eight blank
        // rows.
        val a = original
        if (a == null) {
            // Arbol nuevo: se propone el siguiente numero y ya viene el
            // tocon del estudio. Todo es corregible.
            id.text = siguienteIdentificador()
            // The species and DAP fields are left empty for a new tree, so revisar shows no
            // drawing until the DAP and total height are filled.
            tocon.text = fmt(estudio.datos.alturaToconM)
            repeat(8) { modelo.addRow(arrayOf("", "")) }
            return
        }
        id.text = a.id
        especie.codigo = a.especie
        dap.text = fmt(a.dapCm)
        alturaTotal.text = fmt(a.alturaTotalM)
        tocon.text = fmt(a.alturaToconM)
        // An edited tree's sections are shown sorted by height, with three blank rows after them
        // for adding more.
        a.secciones.sortedBy { it.alturaM }.forEach { s ->
            modelo.addRow(arrayOf(fmt(s.alturaM), fmt(s.diametroCm)))
        }
        repeat(3) { modelo.addRow(arrayOf("", "")) }
    }

    /** El siguiente numero sobre el prefijo mas usado: tras "P-4"
     *  propone "P-5". */
    private fun siguienteIdentificador(): String {
        // The lazy prefix and the trailing digits are split. "P-12" gives ("P-", 12), while
        // identifiers without trailing digits are left out.
        val ultimos = estudio.arboles.mapNotNull { a ->
            Regex("""^(.*?)(\d+)$""").find(a.id.trim())
                ?.let { it.groupValues[1] to it.groupValues[2].toInt() }
        }
        // With no numbered identifiers, for example two trees named "norte" and "sur", the
        // proposal is "A-3".
        if (ultimos.isEmpty()) return "A-${estudio.arboles.size + 1}"
        // ultimos is not empty at this point, so maxByOrNull finds an entry. With "P-4", "P-7" and
        // "Q-2", the prefix "P-" is used twice and the highest number under it is 7, giving "P-8".
        val prefijo = ultimos.groupingBy { it.first }.eachCount().maxByOrNull { it.value }!!.key
        val mayor = ultimos.filter { it.first == prefijo }.maxOf { it.second }
        return prefijo + (mayor + 1)
    }

    /** Todas las filas con altura y diametro parseables. */
    private fun leerFilas(): List<Pair<Double, Double>> {
        val filas = mutableListOf<Pair<Double, Double>>()
        for (f in 0 until modelo.rowCount) {
            // A row counts only if both cells parse; a half-filled row is skipped rather than
            // rejected.
            val a = numeroDe(f, 0) ?: continue
            val d = numeroDe(f, 1) ?: continue
            filas += a to d
        }
        return filas
    }

    /**
     * The comma is swapped for a point before parsing. Text written by fmt in a locale with a
     * decimal comma, such as "22,50", therefore reads back as 22.5.
     */
    private fun numeroDe(fila: Int, columna: Int): Double? =
        modelo.getValueAt(fila, columna)?.toString()
            ?.trim()?.replace(',', '.')?.toDoubleOrNull()

    private fun campo(c: JTextField): Double? =
        c.text.trim().replace(',', '.').toDoubleOrNull()

    /** Revisa de una vez todo lo que esta mal. */
    private fun revisar() {
        // revisar rebuilds everything from the current form on each call. It gathers the row
        // checks, the suspicious-slice checks and the volume warnings into one text, and the row
        // markings into one set.
        val htotal = campo(alturaTotal)
        val mediciones = (0 until modelo.rowCount).map { f ->
            ValidacionSecciones.Medicion(f, numeroDe(f, 0), numeroDe(f, 1))
        }
        val problemas = ValidacionSecciones.revisar(mediciones, htotal)

        val marcadas = problemas.map { it.fila }.toMutableSet()
        val lineas = mutableListOf<String>()
        problemas.map { it.texto }.distinct().forEach { lineas += "- $it" }

        // Silent mode returns null without dialogs when the DAP, total height, identifier or two
        // valid rows are missing. In that case only the row checks are shown and the drawing is
        // cleared.
        val arbol = construir(silencioso = true)
        if (arbol != null) {
            for (s in RodajasSospechosas.revisar(arbol, estudio.datos.conCorteza)) {
                // La rodaja sospechosa no trae la fila: se localiza por la altura.
                for (f in 0 until modelo.rowCount) {
                    val a = numeroDe(f, 0) ?: continue
                    if (kotlin.math.abs(a - s.alturaM) < 0.005) marcadas += f
                }
                lineas += "- ${frase(s)}"
            }
            // The volume result may be null, and the summary then stays blank. When it is present,
            // its own warnings are added to the list.
            val v = StemSectionEngine.volumenPorSecciones(arbol, estudio.datos.conCorteza)
            v?.avisos?.forEach { lineas += "- $it" }

            dibujo.mostrar(arbol)
            // The form factor is the measured volume divided by StemSectionEngine.areaM2 of the
            // DAP times the total height. construir has already made the DAP positive and the
            // height above 1.3, so the divisor comes from positive inputs.
            resumen.text =
                if (v == null) " "
                else String.format(
                    "<html><b>%.4f m3</b> medidos &nbsp;·&nbsp; %d rodajas &nbsp;·&nbsp; factor de forma %.3f</html>",
                    v.volumenM3, v.seccionesUsadas,
                    v.volumenM3 / (StemSectionEngine.areaM2(arbol.dapCm) * arbol.alturaTotalM),
                )
        } else {
            dibujo.mostrar(null)
            resumen.text = " "
        }

        // The set is replaced only after all checks finish. The repaint at the end then tints the
        // right rows.
        filasConProblema = marcadas
        val validas = mediciones.count { it.altura != null && it.diametro != null }
        avisos.foreground = if (lineas.isEmpty()) Tema.CORRECTO else Tema.AVISO
        // Having fewer than two valid rows takes precedence over any listed problems. The problem
        // list is shown only once at least two rows parse.
        avisos.text = when {
            validas < 2 -> "Escribe al menos dos rodajas para poder cubicar."
            lineas.isEmpty() -> "$validas rodajas, sin nada que revisar."
            else -> "Revisa antes de guardar:\n" + lineas.joinToString("\n")
        }
        tabla.repaint()
    }

    private fun frase(s: RodajaSospechosa): String {
        // A slice at 4.5 m reading 220 cm with a neighbour estimate of 22 and the extra-digit flag
        // reads "A 4.50 m: 220.0 cm. <reason>. Las de al lado marcan unos 22.0 cm. Parece un
        // digito de mas".
        val comparada = s.esperadoCm?.let { String.format(". Las de al lado marcan unos %.1f cm", it) }.orEmpty()
        val pista = when {
            s.pareceUnDigitoDeMas -> ". Parece un digito de mas"
            s.pareceUnDigitoDeMenos -> ". Parece una coma fuera de sitio"
            else -> ""
        }
        return String.format("A %.2f m: %.1f cm. %s", s.alturaM, s.diametroCm, motivoEnPalabras(s.motivo)) + comparada + pista
    }

    /** Lee el formulario en un [ArbolSeccionado]; con [silencioso] no avisa
     *  y devuelve null si falta algo (para revisar sobre la marcha). */
    private fun construir(silencioso: Boolean): ArbolSeccionado? {
        // Checks run in a fixed order: DAP and total height, then at least two parsed rows, then a
        // non-blank identifier. In non-silent mode only the first missing item is reported.
        val d = campo(dap)
        val h = campo(alturaTotal)
        // La altura total divide a la altura de cada rodaja para dar la
        // altura relativa, que es la variable de la curva: sin ella el
        // arbol no entra en el ajuste.
        if (d == null || d <= 0.0 || h == null || h <= 1.3) {
            if (!silencioso) JOptionPane.showMessageDialog(
                this,
                Idiomas.t("Falta el DAP o la altura total. El DAP tiene que ser mayor que cero y la altura, mayor que 1.30 m, que es donde se mide el DAP."),
                Idiomas.t("Faltan datos"), JOptionPane.WARNING_MESSAGE,
            )
            return null
        }
        // Sections are passed on sorted by height, whatever order the rows were typed in.
        val secciones = leerFilas().sortedBy { it.first }
        if (secciones.size < 2) {
            if (!silencioso) JOptionPane.showMessageDialog(
                this,
                Idiomas.t("Hacen falta al menos dos rodajas con altura y diametro."),
                Idiomas.t("Faltan rodajas"), JOptionPane.WARNING_MESSAGE,
            )
            return null
        }
        val identificador = id.text.trim()
        if (identificador.isEmpty()) {
            if (!silencioso) JOptionPane.showMessageDialog(
                this,
                Idiomas.t("Pon un identificador: es como se distingue este arbol de los demas."),
                Idiomas.t("Falta el identificador"), JOptionPane.WARNING_MESSAGE,
            )
            return null
        }
        // An unparseable stump height falls back to the study's default. Every section takes the
        // study's bark setting.
        return ArbolSeccionado(
            id = identificador,
            especie = especie.codigo,
            dapCm = d,
            alturaTotalM = h,
            alturaToconM = campo(tocon) ?: estudio.datos.alturaToconM,
            secciones = secciones.map { (a, dia) ->
                SeccionFuste(alturaM = a, diametroCm = dia, conCorteza = estudio.datos.conCorteza)
            },
        )
    }

    private fun guardar() {
        // Unlike revisar, this call shows a warning dialog for the first missing item and then
        // abandons the save.
        val arbol = construir(silencioso = false) ?: return
        // Otro arbol del estudio con el mismo identificador.
        val choca = estudio.arboles.any {
            // The tree's own original identifier is excluded, so re-saving an edited tree under
            // its unchanged id does not count as a clash. The comparison ignores case, so "p-5"
            // clashes with "P-5".
            it.id.equals(arbol.id, ignoreCase = true) && !it.id.equals(original?.id ?: "", ignoreCase = true)
        }
        if (choca) {
            val ok = JOptionPane.showConfirmDialog(
                this,
                "Ya hay un arbol \"${arbol.id}\" en este estudio. Si sigues, se sustituye por este.",
                Idiomas.t("Identificador repetido"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
            )
            if (ok != JOptionPane.YES_OPTION) return
        }

        // Editar y haber cambiado el identificador es renombrar.
        var destino = estudio
        val viejo = original?.id
        // When an edited tree's identifier changes, beyond a case change, the old entry is removed
        // before the new one is stored, so the rename leaves no copy behind.
        if (viejo != null && !viejo.equals(arbol.id, ignoreCase = true)) {
            destino = InventariosAhusamiento.borrarArbol(destino, viejo)
        }
        // The updated study is kept in the dialog's own field; callers receive only the saved tree
        // through guardado.
        estudio = InventariosAhusamiento.guardarArbol(destino, arbol)
        guardado = arbol
        // Disposing the modal dialog ends the blocking setVisible call in abrir, which then reads
        // guardado.
        dispose()
    }

    /**
     * Uses the default locale, so the decimal separator may be a comma; numeroDe and campo both
     * accept either.
     */
    private fun fmt(v: Double): String = String.format("%.2f", v)

    companion object {
        /**
         * Abre el dialogo y devuelve el arbol guardado, o null si se
         * cancelo. [original] != null lo edita.
         */
        fun abrir(desde: Component?, estudio: EstudioAhusamiento, original: ArbolSeccionado? = null): ArbolSeccionado? {
            // For an application-modal JDialog, setVisible(true) does not return until the dialog
            // is disposed, by Cancelar, by guardar or by closing the window.
            val ventana = VentanaSecciones(SwingUtilities.getWindowAncestor(desde ?: JPanel()), estudio, original)
            ventana.isVisible = true
            return ventana.guardado
        }
    }
}
