/*
 * Builds the Swing panel of a statistics and sampling module: the user opens a table, picks an
 * analysis and its columns, runs it through Laboratorio, paints the result, exports it to PDF or
 * runs a comparison against R. componente() builds the panel once and caches it, and abrir() must
 * load a table before calcular() can do anything. calcular() turns the current controls into a
 * Laboratorio.Peticion and stores the request and table only when the calculation succeeds.
 * descargarPdf() later recalculates from that stored pair, so the PDF follows the last successful
 * calculation and not the controls as they stand now. validar() paints through the companion's
 * pintarValidacion, whose two buttons call back into guardarValidacion and exportarValidacion.
 */
package com.belleno.escritorio.modulos.estadistica

import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.informes.InformeEstadisticoPdf
import com.belleno.escritorio.informes.InformeValidacionPdf
import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Grafico
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.decimal
import com.belleno.escritorio.validacion.Validacion
import com.talbetec.ui.Idioma

import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.io.File

import javax.swing.DefaultComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Módulo de estadística y muestreo: abre una tabla, hace el análisis elegido
 * con las columnas indicadas y muestra el resultado.
 */
class ModuloEstadistica(private val estado: BarraEstado) : Modulo {

    override val id = "estadistica"
    override val titulo = "Estadística y muestreo"
    override val descripcion =
        "Regresión con diagnóstico, modelo mixto, distribución diamétrica " +
        "de Weibull y diseños de muestreo: Bitterlich, conglomerados, " +
        "muestreo doble, razón, regresión y sistemático."
    override val grupo = Modulo.Grupo.ANALISIS

    /**
     * Single results canvas shared by every action; each painter clears it first, so only the
     * latest result is ever shown.
     */
    private val lienzo = Resultados()
    /**
     * Cached panel, null until componente() first runs; while null, dialogs get no parent and the
     * revalidate in mostrarParametros does nothing.
     */
    private var componente: JComponent? = null

    /**
     * Latest table opened successfully; a failed open leaves the previous one in place.
     */
    private var tabla: Laboratorio.Tabla? = null
    /**
     * Set together with tablaCalculada only after a successful calculation, so they can point to
     * an older table than tabla if another file has been opened since.
     */
    private var ultima: Laboratorio.Peticion? = null
    private var tablaCalculada: Laboratorio.Tabla? = null

    /**
     * Each enum value is wrapped so the combo shows its translated label; items appear in the
     * enum's declaration order.
     */
    private val analisis = JComboBox(Laboratorio.Analisis.values().map { OpcionAnalisis(it) }.toTypedArray())
    private val archivo = Etiqueta("Ninguna tabla abierta")

    /**
     * y, xUna and diametro get models with only real columns, while varianza, columnaGrupo and
     * volumen get a leading blank entry from abrir() so that "no column" can be chosen.
     */
    private val y = JComboBox<String>()
    private val x = JList<String>().apply {
        selectionMode = javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        visibleRowCount = 4
    }
    private val xUna = JComboBox<String>()
    private val logY = JCheckBox(Idiomas.t("Logaritmo de la respuesta")).apply { isOpaque = false }
    private val logX = JCheckBox(Idiomas.t("Logaritmo de las variables")).apply { isOpaque = false }
    private val varianza = JComboBox<String>()
    private val columnaGrupo = JComboBox<String>()
    private val diametro = JComboBox<String>()
    private val volumen = JComboBox<String>()
    /**
     * These initial texts are only shown to the user; peticion() falls back to 5.0 and 4.0 on its
     * own whenever the text does not parse to a positive number.
     */
    private val amplitud = campo("5")
    private val fab = campo("4")
    private val mediaAuxiliar = campo("")
    private val fraccion = campo("0")
    /**
     * Holds the "estrato=unidades; …" list that peticion() parses into a map.
     */
    private val primeraFase = JTextField("", 16)
    /**
     * Index 1 is 95 %; peticion() maps the selected index into a list of the same order, so the
     * two must stay aligned.
     */
    private val confianza = JComboBox(arrayOf("90 %", "95 %", "99 %")).apply { selectedIndex = 1 }

    private fun campo(texto: String) = JTextField(texto, 6).apply {
        horizontalAlignment = JTextField.RIGHT
    }

    /**
     * Returns the cached panel on later calls; the controls are fields and a Swing component has
     * only one parent, so building a second panel would take them away from the first.
     */
    override fun componente(): JComponent {
        componente?.let { return it }
        val raiz = JPanel(BorderLayout()).apply { background = Tema.FONDO }

        val norte = JPanel(BorderLayout()).apply { background = Tema.FONDO }
        // Top row with the file label, the analysis selector and the four action buttons;
        // FlujoQueEnvuelve is given the same arguments as a FlowLayout.
        norte.add(JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 10, 8)).apply {
            background = Tema.FONDO
            border = Tema.margen(6, 14, 0, 14)
            add(Boton("Abrir tabla", "Abre una tabla de Excel, CSV, texto o DBF").apply {
                addActionListener { abrir() }
            })
            add(archivo)
            add(par("Análisis:", analisis))
            add(Boton("Calcular", "Hace el análisis con las columnas indicadas").apply {
                addActionListener { calcular() }
            })
            add(Boton("Descargar PDF", "Guarda el resultado en un documento con formato APA").apply {
                addActionListener { descargarPdf() }
            })
            add(Boton("Validación con R", "Recalcula con el motor de BelleNo los casos que R resolvió y compara los resultados").apply {
                addActionListener { validar() }
            })
        }, BorderLayout.NORTH)

        // Every parameter row is added through anadir(), which registers it under a key so
        // mostrarParametros() can show or hide it.
        val parametros = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 10, 6)).apply {
            background = Tema.FONDO
            border = Tema.margen(0, 14, 6, 14)
        }
        // rotuloY and rotuloGrupo are fields, not fresh labels, because mostrarParametros()
        // retitles them for each analysis; they are initialized during construction, before
        // componente() can run.
        anadir(parametros, "y", rotuloY, y)
        anadir(parametros, "x", Etiqueta("Variables:"), JScrollPane(x).apply {
            preferredSize = Dimension(180, 78)
        })
        anadir(parametros, "xUna", Etiqueta("Variable auxiliar:"), xUna)
        // The "log" row holds two checkboxes, so the first one simply takes the label slot.
        anadir(parametros, "log", logY, logX)
        anadir(parametros, "varianza", Etiqueta("La varianza crece con:"), varianza)
        anadir(parametros, "grupo", rotuloGrupo, columnaGrupo)
        anadir(parametros, "diametro", Etiqueta("Diámetro:"), diametro)
        anadir(parametros, "volumen", Etiqueta("Volumen del árbol:"), volumen)
        anadir(parametros, "amplitud", Etiqueta("Amplitud de clase (cm):"), amplitud)
        anadir(parametros, "fab", Etiqueta("Factor de área basal (m²/ha):"), fab)
        anadir(parametros, "media", Etiqueta("Media poblacional de la variable auxiliar:"), mediaAuxiliar)
        anadir(parametros, "fraccion", Etiqueta("Fracción muestreada:"), fraccion)
        anadir(parametros, "primera", Etiqueta("Primera fase (estrato=unidades; …):"), primeraFase)
        anadir(parametros, "confianza", Etiqueta("Confianza:"), confianza)
        norte.add(parametros, BorderLayout.CENTER)
        // The listener keeps the rows in step with later selections, and the direct call sets them
        // for the initial selection, the first enum value.
        analisis.addActionListener { mostrarParametros() }
        mostrarParametros()

        raiz.add(norte, BorderLayout.NORTH)
        raiz.add(lienzo, BorderLayout.CENTER)
        componente = raiz
        pintarInicio()
        return raiz
    }

    /**
     * Same layout as anadir() rows but not registered in pares, so these pairs are never hidden.
     */
    private fun par(rotulo: String, control: JComponent): JPanel = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
        isOpaque = false
        add(Etiqueta(rotulo))
        add(control)
    }

    /**
     * Keys must match the strings in mostrarParametros(); a key found in no set, or spelled
     * differently, leaves its row always hidden.
     */
    private val pares = mutableMapOf<String, JPanel>()
    private val rotuloY = Etiqueta("Respuesta:")
    private val rotuloGrupo = Etiqueta("Grupo:")

    /**
     * Registering the same key twice would overwrite the map entry and leave the earlier row out
     * of every later visibility change.
     */
    private fun anadir(parametros: JPanel, clave: String, rotulo: JComponent, control: JComponent) {
        val fila = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(rotulo)
            add(control)
        }
        pares[clave] = fila
        parametros.add(fila)
    }

    private fun elegido(): Laboratorio.Analisis = (analisis.selectedItem as OpcionAnalisis).analisis

    /** Muestra solo los parámetros que usa el análisis elegido. */
    private fun mostrarParametros() {
        val eje = elegido()
        // Exhaustive when over the enum, so a new analysis will not compile until it is given a
        // set here; for example RAZON shows y, xUna, media, fraccion and confianza.
        val visibles = when (eje) {
            Laboratorio.Analisis.REGRESION -> setOf("y", "x", "log")
            Laboratorio.Analisis.PONDERADA -> setOf("y", "x", "log", "varianza")
            Laboratorio.Analisis.MIXTO -> setOf("y", "x", "log", "grupo")
            Laboratorio.Analisis.WEIBULL -> setOf("diametro", "amplitud")
            Laboratorio.Analisis.BITTERLICH ->
                setOf("grupo", "diametro", "volumen", "fab", "confianza")
            Laboratorio.Analisis.CONGLOMERADOS -> setOf("y", "grupo", "confianza")
            Laboratorio.Analisis.DOS_FASES -> setOf("y", "grupo", "primera", "confianza")
            Laboratorio.Analisis.DOS_FASES_REGRESION ->
                setOf("y", "xUna", "confianza")
            Laboratorio.Analisis.RAZON, Laboratorio.Analisis.REGRESION_MEDIA ->
                setOf("y", "xUna", "media", "fraccion", "confianza")
            Laboratorio.Analisis.SISTEMATICO -> setOf("y", "fraccion", "confianza")
        }
        // Rows are not only shown but also hidden, so switching from MIXTO to WEIBULL hides y, x,
        // log and grupo.
        pares.forEach { (clave, fila) -> fila.isVisible = clave in visibles }
        // The same combo y serves as response for the regression analyses and as measured value
        // for the sampling designs.
        rotuloY.text = Idiomas.t(when (eje) {
            Laboratorio.Analisis.REGRESION, Laboratorio.Analisis.PONDERADA,
            Laboratorio.Analisis.MIXTO -> "Respuesta:"
            else -> "Valor:"
        })
        rotuloGrupo.text = Idiomas.t(when (eje) {
            Laboratorio.Analisis.BITTERLICH -> "Punto:"
            Laboratorio.Analisis.CONGLOMERADOS -> "Conglomerado:"
            Laboratorio.Analisis.DOS_FASES -> "Estrato:"
            else -> "Grupo:"
        })
        // Visibility changes alter the layout, so the panel must be laid out and repainted again;
        // on the first call from componente() the cache is still null and this is skipped.
        componente?.revalidate()
        componente?.repaint()
    }

    private fun pintarInicio() {
        lienzo.limpiar()
        lienzo.seccion("Estadística y muestreo")
        lienzo.nota(
            "Abre una tabla con una fila por observación y una columna por " +
                "variable, elige el análisis y sus columnas, y pulsa Calcular. " +
                "Sirve cualquier archivo de Excel, CSV, texto o DBF."
        )
    }

    /**
     * Lets the user choose an xlsx, csv, txt or dbf file, reads it and refills every column
     * selector from its headers.
     */
    private fun abrir() {
        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Abrir tabla")
            fileFilter = FileNameExtensionFilter(
                Idiomas.t("Tablas (xlsx, csv, txt, dbf)"), "xlsx", "csv", "txt", "dbf"
            )
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showOpenDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val archivoElegido = selector.selectedFile
        // The folder is remembered as soon as a file is chosen, even if reading it then fails.
        archivoElegido.parentFile?.let(Preferencias::guardarUltimaCarpeta)
        // Any exception from reading is caught and shown in an error dialog, leaving the previous
        // table and column lists untouched.
        runCatching { Laboratorio.leer(archivoElegido) }
            .onSuccess { leida ->
                tabla = leida
                archivo.conValores("%s · %s filas", leida.nombre, Redaccion.entero(leida.filas.size))
                val columnas = leida.encabezados.toTypedArray()
                val enBlanco = (listOf("") + leida.encabezados).toTypedArray()
                // New models reset every selection to its first entry, so columns chosen for a
                // previous table are not carried over.
                listOf(y, xUna, diametro).forEach { it.model = DefaultComboBoxModel(columnas) }
                listOf(varianza, columnaGrupo, volumen).forEach { it.model = DefaultComboBoxModel(enBlanco) }
                // The list keeps header order, and its selection is cleared by the new data.
                x.setListData(columnas)
                estado.informar(Idiomas.t("Tabla abierta") + ": " + leida.nombre)
            }
            .onFailure { fallo ->
                JOptionPane.showMessageDialog(
                    componente,
                    Idiomas.t("No se pudo leer el archivo.") + System.lineSeparator() + Idiomas.t(fallo.message ?: ""),
                    Idiomas.t("Estadística y muestreo"), JOptionPane.ERROR_MESSAGE
                )
            }
    }

    /**
     * Reads every control, including hidden ones, so a request always carries values for all
     * fields and the engine uses those its analysis needs.
     */
    private fun peticion(): Laboratorio.Peticion {
        val eje = elegido()
        val respuesta = y.selectedItem?.toString().orEmpty()
        // Analyses with a single auxiliary variable take xUna, wrapped in a list that is empty
        // when the combo has no selection; the rest take the multi-selection in ascending list
        // order.
        val predictoras = if (eje == Laboratorio.Analisis.DOS_FASES_REGRESION ||
            eje == Laboratorio.Analisis.RAZON || eje == Laboratorio.Analisis.REGRESION_MEDIA
        ) {
            listOfNotNull(xUna.selectedItem?.toString())
        } else {
            x.selectedValuesList
        }
        return Laboratorio.Peticion(
            analisis = eje,
            y = respuesta,
            x = predictoras,
            logY = logY.isSelected,
            logX = logX.isSelected,
            varianza = varianza.selectedItem?.toString().orEmpty(),
            grupo = columnaGrupo.selectedItem?.toString().orEmpty(),
            diametro = diametro.selectedItem?.toString().orEmpty(),
            volumen = volumen.selectedItem?.toString().orEmpty(),
            amplitud = decimal(amplitud.text)?.takeIf { it > 0 } ?: 5.0,
            fab = decimal(fab.text)?.takeIf { it > 0 } ?: 4.0,
            mediaAuxiliar = decimal(mediaAuxiliar.text),
            fraccion = (decimal(fraccion.text) ?: 0.0).coerceIn(0.0, 0.99),
            primeraFase = primeraFase.text.split(';').mapNotNull { trozo ->
                val partes = trozo.split('=')
                if (partes.size != 2) null
                else partes[1].trim().toIntOrNull()?.let { partes[0].trim() to it }
            }.toMap(),
            confianza = listOf(.90, .95, .99)[confianza.selectedIndex]
        )
    }

    /**
     * Runs the chosen analysis on the open table and paints the returned sections, or an error
     * notice in their place.
     */
    private fun calcular() {
        // avisa() returns Unit, so this both shows the notice and leaves the function when no
        // table is open.
        val leida = tabla ?: return avisa("Abre primero una tabla.")
        val pedido = peticion()
        // The redactor makes the engine write its texts in the active language.
        runCatching { Laboratorio.calcular(leida, pedido, redactor()) }
            .onSuccess { secciones ->
                ultima = pedido
                tablaCalculada = leida
                pintar(lienzo, secciones)
                estado.informar(Idiomas.t("Análisis terminado") + ": " + Idiomas.t(elegido().etiqueta))
            }
            .onFailure { fallo ->
                lienzo.limpiar()
                lienzo.seccion(Idiomas.t(elegido().etiqueta))
                lienzo.aviso(
                    (fallo.message ?: "").ifBlank { Idiomas.t("No se pudo hacer el análisis.") },
                    Resultados.Nivel.ERROR
                )
            }
    }

    /**
     * Saves the last successful analysis as a PDF and opens it; it stops silently when
     * Funciones.pedir(Funcion.INFORME, …) returns false.
     */
    private fun descargarPdf() {
        if (!Funciones.pedir(Funcion.INFORME, componente)) return
        val leida = tablaCalculada
        val pedido = ultima
        if (leida == null || pedido == null) {
            return avisa("Haz primero el análisis y después descarga el informe.")
        }
        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el informe en PDF")
            selectedFile = File("estadistica.pdf")
            fileFilter = FileNameExtensionFilter(Idiomas.t("Documento PDF"), "pdf")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val elegido = selector.selectedFile
        // Appends the extension when missing: "informe" becomes "informe.pdf", while "Informe.PDF"
        // is kept because the check ignores case.
        val destino = if (elegido.name.lowercase().endsWith(".pdf")) elegido
        else File(elegido.absolutePath + ".pdf")
        runCatching {
            // Recalculates from the stored table and request instead of reusing the painted
            // sections, through the overload of Laboratorio.calcular that takes no redactor.
            InformeEstadisticoPdf.generar(
                destino, leida.nombre, Laboratorio.calcular(leida, pedido)
            )
        }
            .onSuccess { runCatching { Desktop.getDesktop().open(destino) } }
            .onFailure { fallo ->
                JOptionPane.showMessageDialog(
                    componente,
                    Idiomas.t("No se pudo guardar el informe.") + System.lineSeparator() + (fallo.message ?: ""),
                    Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE
                )
            }
    }

    /** Recalcula los casos que R resolvió y muestra las diferencias. */
    private fun validar() {
        // getOrElse is inline, so the return inside its lambda leaves validar() after painting the
        // error, and nothing below runs.
        val resultado = runCatching { Validacion.ejecutar() }.getOrElse { fallo ->
            lienzo.limpiar()
            lienzo.seccion(Idiomas.t("Validación con R"))
            lienzo.aviso(
                "${Idiomas.t("No se pudo hacer la validación.")} ${fallo.message.orEmpty()}",
                Resultados.Nivel.ERROR
            )
            return
        }
        // The first lambda is bound to the PDF button and the trailing one to the button that
        // saves the R script, matching the alPdf and alGuardar order.
        pintarValidacion(lienzo, resultado, { guardarValidacion(resultado) }) { exportarValidacion() }
        estado.informar(
            Idiomas.conValores(
                "Validación terminada: %s de %s magnitudes coinciden con R",
                resultado.coinciden, resultado.comparaciones.size
            )
        )
    }

    /** Guarda el documento de validación en PDF y lo abre. */
    private fun guardarValidacion(resultado: Validacion.Resultado) {
        // Same save flow as descargarPdf(), with the ".pdf" suffix added in the same way, but it
        // writes the validation document.
        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el documento de validación")
            selectedFile = File("validacion-belleno.pdf")
            fileFilter = FileNameExtensionFilter(Idiomas.t("Documento PDF"), "pdf")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val elegido = selector.selectedFile
        val destino = if (elegido.name.lowercase().endsWith(".pdf")) elegido
        else File(elegido.absolutePath + ".pdf")
        runCatching { InformeValidacionPdf.generar(destino, resultado) }
            .onSuccess { runCatching { Desktop.getDesktop().open(destino) } }
            .onFailure { fallo ->
                JOptionPane.showMessageDialog(
                    componente,
                    Idiomas.t("No se pudo guardar el informe.") + System.lineSeparator() + (fallo.message ?: ""),
                    Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE
                )
            }
    }

    /** Copia el guion de R y los datos en una carpeta para repetir la
        validación por fuera. */
    private fun exportarValidacion() {
        // Only folders can be chosen; the chosen folder is the parent of the one written to.
        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Carpeta para el guion de R y los datos")
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        // Files go into a "validacion-belleno" subfolder of the chosen folder, not into the
        // chosen folder itself.
        val carpeta = File(selector.selectedFile, "validacion-belleno")
        // The number of items returned by Validacion.exportar is what the success message reports.
        runCatching { Validacion.exportar(carpeta) }
            .onSuccess { archivos ->
                JOptionPane.showMessageDialog(
                    componente,
                    Idiomas.conValores(
                        "Se guardaron %s archivos en %s. Con R instalado, la orden «Rscript referencias.R salida» repite la validación.",
                        archivos.size, carpeta.absolutePath
                    ),
                    Idiomas.t("Validación con R"), JOptionPane.INFORMATION_MESSAGE
                )
            }
            .onFailure { fallo ->
                JOptionPane.showMessageDialog(
                    componente,
                    Idiomas.t("No se pudieron guardar los archivos.") + System.lineSeparator() + (fallo.message ?: ""),
                    Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE
                )
            }
    }

    /** El motor redacta con las traducciones del idioma activo. */
    private fun redactor(): Laboratorio.Redactor {
        // The second argument is true only when the active language is Spanish.
        return Laboratorio.Redactor(
            { clave -> Idiomas.t(clave) },
            Idiomas.actual == Idioma.ES
        )
    }

    /**
     * Translates the text and shows it as an information dialog; it returns Unit so callers can
     * write "return avisa(...)".
     */
    private fun avisa(texto: String) {
        JOptionPane.showMessageDialog(
            componente, Idiomas.t(texto), Idiomas.t("Estadística y muestreo"), JOptionPane.INFORMATION_MESSAGE
        )
    }

    /**
     * The combo's default renderer displays toString(), so the label is translated each time the
     * item is drawn.
     */
    private class OpcionAnalisis(val analisis: Laboratorio.Analisis) {
        override fun toString() = Idiomas.t(analisis.etiqueta)
    }

    companion object {
        /** Muestra el resultado de la validación frente a R: un resumen por
            caso y las magnitudes que no coinciden. */
        internal fun pintarValidacion(
            r: Resultados,
            v: Validacion.Resultado,
            alPdf: () -> Unit = {},
            alGuardar: () -> Unit = {}
        ) {
            r.limpiar()
            // Looks up the "R" entry among the reported programs; if none is present an empty text
            // is shown, and a repeated key keeps its last value.
            val programaR = v.programas.toMap()["R"].orEmpty()
            r.seccion(
                Idiomas.t("Validación del motor de cálculo frente a R"),
                Idiomas.conValores(
                    "BelleNo recalculó con su motor los casos que R %s resolvió con sus propias funciones, sobre las mismas tablas.",
                    programaR
                )
            )
            r.indicadores(
                "Magnitudes" to Redaccion.entero(v.comparaciones.size),
                "Coinciden con R" to Redaccion.entero(v.coinciden),
                "Casos" to Redaccion.entero(v.porCaso.size),
                "R" to programaR
            )
            // The default no-op callbacks let callers that pass none still draw both buttons.
            r.acciones(
                Boton("Documento de validación (PDF)", "Cada magnitud con su valor en R y en BelleNo, la diferencia, la tolerancia y el método").apply {
                    addActionListener { alPdf() }
                },
                Boton("Guardar el guion de R y los datos", "Copia el guion de R, las tablas y las referencias para repetir la validación por fuera").apply {
                    addActionListener { alGuardar() }
                }
            )
            // One row per case; the largest relative difference ignores comparisons with none, and
            // when no case member has one, cientifico receives null.
            r.tabla(
                listOf("Caso", "Magnitudes", "Coinciden", "Mayor diferencia relativa"),
                v.porCaso.map { (caso, grupo) ->
                    listOf(
                        Idiomas.t(caso), grupo.size, grupo.count { it.coincide },
                        InformeValidacionPdf.cientifico(grupo.mapNotNull { it.diferenciaRelativa }.maxOrNull())
                    )
                },
                altoMaximo = 460
            )
            // Only mismatching comparisons are listed in detail; when there are none, a success
            // notice replaces the second table.
            val discrepantes = v.comparaciones.filterNot { it.coincide }
            if (discrepantes.isEmpty()) {
                r.aviso(
                    Idiomas.t("Todas las magnitudes coinciden con R dentro de su tolerancia."),
                    Resultados.Nivel.CORRECTO
                )
            } else {
                r.aviso(
                    Idiomas.conValores(
                        "%s magnitudes no coinciden con R: esos cálculos no deben darse por validados.",
                        discrepantes.size
                    ),
                    Resultados.Nivel.ERROR
                )
                // A comparison whose computed value is null shows "—" in the BelleNo column.
                r.tabla(
                    listOf("Caso", "Magnitud", "R", "BelleNo"),
                    discrepantes.map { comparacion ->
                        listOf(
                            Idiomas.t(comparacion.referencia.caso),
                            comparacion.referencia.descripcion,
                            InformeValidacionPdf.valor(comparacion.referencia.valor),
                            comparacion.calculado?.let { InformeValidacionPdf.valor(it) } ?: "—"
                        )
                    }
                )
            }
            r.nota(Idiomas.t("El documento en PDF trae cada magnitud con su valor en R y en BelleNo, la diferencia y la tolerancia, el método seguido y lo que queda fuera de la comparación."))
            // Both painters finish with alPrincipio() on the canvas after all content has been
            // added.
            r.alPrincipio()
        }

        /** Dibuja las secciones ya redactadas que devuelve el motor. */
        internal fun pintar(r: Resultados, secciones: List<Laboratorio.Seccion>) {
            r.limpiar()
            for (seccion in secciones) {
                // A blank description is passed as null.
                r.seccion(seccion.titulo, seccion.descripcion.ifBlank { null })
                if (seccion.indicadores.isNotEmpty()) {
                    r.indicadores(*seccion.indicadores.toTypedArray())
                }
                // Destructuring takes the formula's first three components in order as name,
                // expression and result; a blank result is passed as null.
                for ((nombre, expresion, resultado) in seccion.formulas) {
                    r.formula(nombre, expresion, resultado.ifBlank { null })
                }
                for (tabla in seccion.tablas) {
                    r.nota(tabla.titulo)
                    r.tabla(tabla.columnas, tabla.filas, decimales = tabla.decimales, altoMaximo = 340)
                }
                // The chart is destructured into title, x-axis label and series; the y-axis label
                // is always empty.
                seccion.grafico?.let { (tituloGrafico, ejeX, series) ->
                    val colores = listOf(Grafico.MEDIDO, Grafico.AJUSTADO)
                    var trazado = Grafico(tituloGrafico, ejeX, "")
                    // The value returned by each call is assigned back to trazado; dropping the
                    // assignment would drop that series.
                    series.forEachIndexed { i, (nombre, puntos) ->
                        trazado = trazado.serie(Grafico.Serie(
                            nombre, puntos, colores[i % colores.size],
                            if (seccion.barras) Grafico.Forma.BARRAS else Grafico.Forma.PUNTOS
                        ))
                    }
                    if (seccion.categorias.isNotEmpty()) {
                        trazado = trazado.categoriasEnX(seccion.categorias)
                    }
                    // The reference at 0.0 is added only to point charts, never to bar charts.
                    if (!seccion.barras) trazado = trazado.referencia(0.0)
                    r.grafico(trazado, 280)
                }
                for (nota in seccion.notas) {
                    r.nota(nota)
                }
            }
            r.alPrincipio()
        }

    }
}
