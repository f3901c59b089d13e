/*
 * Builds the Swing screen for growth studies, where the user picks a study, imports tree
 * remeasurements, edits the study's data and thinnings, recalculates and exports the result as PDF
 * or Excel. Each action changes the stored study through EstudiosDeCrecimiento, then usually calls
 * refrescar to rebuild the selector, then calcular to compute the study and paint it into lienzo.
 * calcular caches its result in ultimo, and both exports need that cached result. The rellenando
 * flag keeps the selector's listener from reacting while refrescar rebuilds it, and the panel is
 * built once and reused as the parent of every dialog.
 */
package com.belleno.escritorio.modulos.crecimiento

import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.informes.InformeCrecimientoPdf
import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.proyecto.EstudioCrecimiento
import com.belleno.escritorio.proyecto.EstudiosDeCrecimiento
import com.belleno.escritorio.proyecto.ParcelaDeCrecimiento
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.DialogoDeImportacion
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas.t
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.decimal
import com.talbetec.data.RemedicionImport

import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.FlowLayout
import java.io.File

import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Módulo de crecimiento y rendimiento: las remediciones de las parcelas permanentes convertidas en
 * tablas de índice de sitio y rendimiento, con los raleos del estudio.
 */
class ModuloCrecimiento(private val estado: BarraEstado) : Modulo {

    override val id = "crecimiento"
    override val titulo = "Crecimiento y rendimiento"
    override val descripcion =
        "Parcelas permanentes, índice de sitio y tablas de rendimiento con raleos, para proyectar el bosque en el tiempo."
    override val grupo = Modulo.Grupo.ANALISIS

    /**
     * Results canvas reused for the whole life of the module; calcular paints each new calculation
     * or the empty-state notice into it.
     */
    private val lienzo = Resultados()
    /**
     * Study selector whose model refrescar replaces wholesale; its items are Opcion wrappers, so
     * the combo shows study names.
     */
    private val estudios = JComboBox<Opcion>()

    /**
     * Root panel cached by componente(); it also serves as the parent of every dialog, and stays
     * null until the screen is first built.
     */
    private var componente: JComponent? = null
    /**
     * Last calculation, read by both exports; calcular sets it to null when no study is open, so
     * the exports then show a notice instead of writing a file.
     */
    private var ultimo: CalculoDeCrecimiento.Calculo? = null
    /**
     * True only while refrescar swaps the selector's model, so any selection events it causes
     * neither reopen a study nor trigger a recalculation.
     */
    private var rellenando = false

    override fun componente(): JComponent {
        // Later calls return the same panel, so the toolbar and the listeners are created and
        // wired only once.
        componente?.let { return it }
        // Loads the saved studies only when the in-memory list is still empty, so a reload never
        // discards studies already present.
        if (EstudiosDeCrecimiento.lista.isEmpty()) EstudiosDeCrecimiento.cargar()

        val raiz = JPanel(BorderLayout()).apply { background = Tema.FONDO }

        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 10, 8)).apply {
            background = Tema.FONDO
            border = Tema.margen(6, 14, 6, 14)
        }
        barra.add(
            JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                isOpaque = false
                add(Etiqueta("Estudio:"))
                add(estudios)
            },
        )

        Boton("Nuevo estudio", "Crea un estudio de parcelas permanentes").apply {
            addActionListener { nuevo() }
        }.also { barra.add(it) }

        Boton(
            "Importar mediciones",
            "Lee un archivo con una fila por árbol y medición: Excel, CSV, texto o DBF",
        ).apply {
            addActionListener { importar() }
        }.also { barra.add(it) }

        Boton(
            "Datos del estudio",
            "Diámetro mínimo, clases, edad base, ecuación de volumen y año de plantación de cada parcela",
        ).apply {
            addActionListener { editarDatos() }
        }.also { barra.add(it) }

        Boton(
            "Raleos",
            "Los raleos de la simulación: edad, fracción del área basal y tipo",
        ).apply {
            addActionListener { editarRaleos() }
        }.also { barra.add(it) }

        Boton("Calcular", "Recalcula el estudio con los datos de hoy").apply {
            addActionListener { calcular() }
        }.also { barra.add(it) }

        Boton("Descargar PDF", "Guarda el informe completo en un documento con formato APA").apply {
            addActionListener { descargarPdf() }
        }.also { barra.add(it) }

        Boton(
            "Descargar Excel",
            "Todas las tablas del resultado, cada una en su hoja, con los números como números",
        ).apply {
            addActionListener { descargarExcel() }
        }.also { barra.add(it) }

        // A user selection opens the chosen study and recalculates it; changes that refrescar
        // makes to the model are ignored through rellenando.
        estudios.addActionListener {
            if (rellenando) return@addActionListener
            (estudios.selectedItem as? Opcion)?.let { EstudiosDeCrecimiento.abrir(it.estudio) }
            calcular()
        }

        raiz.add(barra, BorderLayout.NORTH)
        raiz.add(lienzo, BorderLayout.CENTER)
        componente = raiz
        return raiz
    }

    /**
     * Every time the screen is shown, the list is rebuilt from the stored studies and the open
     * study is recalculated.
     */
    override fun alMostrar() {
        refrescar()
        calcular()
    }

    private fun refrescar() {
        rellenando = true
        // Replacing the model discards the old items; the open study is then selected again by
        // matching its id, not by object identity.
        estudios.model = DefaultComboBoxModel(EstudiosDeCrecimiento.lista.map { Opcion(it) }.toTypedArray())
        EstudiosDeCrecimiento.actual?.let { abierto ->
            (0 until estudios.itemCount)
                .firstOrNull { estudios.getItemAt(it).estudio.id == abierto.id }
                ?.let { estudios.selectedIndex = it }
        }
        rellenando = false
    }

    /** El estudio a la vista, tal y como está guardado ahora mismo. */
    private fun abierto(): EstudioCrecimiento? =
        EstudiosDeCrecimiento.actual?.let { puntero ->
            EstudiosDeCrecimiento.lista.firstOrNull { it.id == puntero.id }
        }

    // --- acciones --------------------------------------------------------------------

    private fun nuevo() {
        // The dialog returns null on cancel; trim plus orEmpty makes both cancel and a blank name
        // end at the emptiness check.
        val nombre = JOptionPane.showInputDialog(
            componente,
            t("Nombre del estudio"),
            t("Nuevo estudio"),
            JOptionPane.QUESTION_MESSAGE,
        )?.trim().orEmpty()
        if (nombre.isEmpty()) return

        EstudiosDeCrecimiento.nuevo(nombre)
        refrescar()
        calcular()
    }

    private fun importar() {
        // Sin estudio abierto, se crea uno nuevo que recibe las mediciones del archivo.
        val existente = abierto()

        // Lets the user pick from the four field-file extensions, starting in the folder
        // remembered from the last import or export.
        val elegir = JFileChooser().apply {
            dialogTitle = t("Importar mediciones")
            fileFilter = FileNameExtensionFilter(
                t("Archivos de campo (xlsx, csv, txt, dbf)"),
                "xlsx", "csv", "txt", "dbf",
            )
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (elegir.showOpenDialog(componente) != JFileChooser.APPROVE_OPTION) return

        val archivo = elegir.selectedFile
        archivo.parentFile?.let { Preferencias.guardarUltimaCarpeta(it) }

        // Reads the whole file into memory before analysing it; any failure, including errors that
        // are not exceptions, is shown with its message and stops the import.
        val analisis = try {
            RemedicionImport.analizar(archivo.readBytes(), archivo.name, true)
        } catch (error: Throwable) {
            JOptionPane.showMessageDialog(
                componente,
                t("No se pudo leer el archivo.") + System.lineSeparator() + System.lineSeparator() +
                    (error.message.orEmpty()),
                t("Error al importar"),
                JOptionPane.ERROR_MESSAGE,
            )
            return
        }

        // Revisión antes de leer nada: qué columna es qué, con un resumen de lo que se leería.
        val ajuste = DialogoDeImportacion.abrir(componente, "Importar mediciones", analisis) { ajustado ->
            val propuesta = runCatching { RemedicionImport.construir(ajustado) }.getOrNull()
                ?: return@abrir DialogoDeImportacion.Resumen(
                    listOf(t("Todavía no se puede leer ninguna medición con este mapeo.")),
                    emptyList(),
                    false,
                )
            // Example for the preview: 120 rows covering plots P1 to P3 in 2015 and 2021 read as
            // 120 measurements of 3 plots, from 2015 to 2021; the final flag is true only when at
            // least one measurement was read.
            val anios = propuesta.mediciones.map { it.anio }.distinct().sorted()
            val parcelas = propuesta.mediciones.map { it.parcela }.distinct().size
            DialogoDeImportacion.Resumen(
                listOf(
                    "${Redaccion.entero(propuesta.mediciones.size)} ${t("mediciones de")} $parcelas ${t("parcelas")}" +
                        (if (anios.isNotEmpty()) ", ${t("de")} ${Redaccion.numero(anios.first(), 0)} ${t("a")} ${Redaccion.numero(anios.last(), 0)}" else "") +
                        ".",
                    "${t("Se añadirán al estudio")} «${existente?.nombre ?: t("Estudio de crecimiento")}»; ${t("la medición de un árbol en un año que ya estaba se sustituye.")}",
                ),
                propuesta.problemas,
                propuesta.mediciones.isNotEmpty(),
            )
        } ?: return

        // Builds again from the mapping the user confirmed; a failure at this point ends the
        // import without any message, and a cancelled dialog has already returned above.
        val propuesta = runCatching { RemedicionImport.construir(ajuste) }.getOrElse { return }
        // When no study is open, a new one with the default name receives the measurements.
        val estudio = existente ?: EstudiosDeCrecimiento.nuevo(t("Estudio de crecimiento"))

        // Superficie que el archivo no traía, para todas a la vez.
        val conocidas = estudio.parcelas.associate { it.id to it.superficieHa } + propuesta.superficies
        // Plots in the import whose known area is missing, zero or negative; one question below
        // covers all of them.
        val sinSuperficie = propuesta.mediciones.map { it.parcela }.distinct().filter { (conocidas[it] ?: 0.0) <= 0.0 }
        // Stays null when every imported plot already has an area, and no question is asked.
        val porDefecto = if (sinSuperficie.isEmpty()) null else {
            val texto = JOptionPane.showInputDialog(
                componente,
                t("El archivo no trae la superficie de") + " ${sinSuperficie.size} " + t("parcelas.") +
                    System.lineSeparator() +
                    t("Superficie de cada una, en metros cuadrados:"),
                t("Superficie de las parcelas"),
                JOptionPane.QUESTION_MESSAGE,
                null, null, "1000",
            ) as? String
            // Converts square metres to hectares; the suggested 1000 m² becomes 0.1 ha, while
            // cancel, text that is not a number, or a value ≤ 0 yield null.
            texto?.let { decimal(it) }?.takeIf { it > 0.0 }?.let { it / 10_000.0 }
        }

        // Plot, tree and year together identify a measurement; these keys decide which stored rows
        // the import replaces.
        val clavesImportadas = propuesta.mediciones.map { Triple(it.parcela, it.arbol, it.anio) }.toSet()
        val actualizado = EstudiosDeCrecimiento.actualizar(estudio) { abierto ->
            val ids = (abierto.parcelas.map { it.id } + propuesta.mediciones.map { it.parcela }).distinct()
            abierto.copy(
                parcelas = ids.map { id ->
                    val previa = abierto.parcelas.firstOrNull { it.id == id }
                    // Area priority is the file's value, then a positive stored area, then the
                    // typed default, then 0.0; stored plots absent from the file with area 0 also
                    // receive the default.
                    val superficie = propuesta.superficies[id]
                        ?: previa?.superficieHa?.takeIf { it > 0.0 }
                        ?: porDefecto
                        ?: 0.0
                    // The planting year comes from the file when it has one, otherwise from the
                    // stored plot; plots new to the study without a file year get null.
                    ParcelaDeCrecimiento(
                        id = id,
                        superficieHa = superficie,
                        // El año que pide el archivo, o el que ya hubiera puesto el usuario.
                        anioPlantacion = propuesta.plantacion[id] ?: previa?.anioPlantacion,
                    )
                },
                // La medición que el árbol ya tuviera para ese año queda fuera y la sustituye la importada.
                mediciones = abierto.mediciones
                    .filterNot { Triple(it.parcela, it.arbol, it.anio) in clavesImportadas } + propuesta.mediciones,
            )
        }
        // Opens the stored result so the selector, abierto() and calcular all see the merged data.
        EstudiosDeCrecimiento.abrir(actualizado)
        refrescar()
        calcular()

        // Lists at most the first ten rejected rows, after their total count.
        JOptionPane.showMessageDialog(
            componente,
            t("Se importaron") + " ${Redaccion.entero(propuesta.mediciones.size)} " + t("mediciones en") + " «${actualizado.nombre}»." +
                if (propuesta.problemas.isEmpty()) "" else
                    System.lineSeparator() + System.lineSeparator() + t("Filas que no entraron") + " (${propuesta.problemas.size}): " +
                        propuesta.problemas.take(10).joinToString("; ") { it.toString() },
            t("Importar mediciones"),
            JOptionPane.INFORMATION_MESSAGE,
        )
    }

    /**
     * The dialog returns a whole replacement study, or null on cancel; the replacement overwrites
     * the stored study, and refrescar rebuilds the selector labels from the stored list.
     */
    private fun editarDatos() {
        val estudio = abierto() ?: return avisa("Crea o elige antes un estudio.")
        val nuevo = DialogoDatosDeCrecimiento.editar(componente, estudio) ?: return
        EstudiosDeCrecimiento.actualizar(estudio) { nuevo }
        refrescar()
        calcular()
    }

    /**
     * Only the thinnings change here, so the selector is not rebuilt before recalculating.
     */
    private fun editarRaleos() {
        val estudio = abierto() ?: return avisa("Crea o elige antes un estudio.")
        val raleos = DialogoRaleos.editar(componente, estudio.raleos) ?: return
        EstudiosDeCrecimiento.actualizar(estudio) { it.copy(raleos = raleos) }
        calcular()
    }

    /**
     * Always uses the stored version of the open study, so edits made through
     * EstudiosDeCrecimiento.actualizar are included.
     */
    private fun calcular() {
        val estudio = abierto()
        // With no study open, the cached result is cleared and the canvas shows only instructions
        // for getting started.
        if (estudio == null) {
            ultimo = null
            lienzo.limpiar()
            lienzo.seccion("Crecimiento y rendimiento")
            lienzo.aviso(
                "Crea un estudio e importa las mediciones de sus parcelas permanentes: " +
                    "una fila por árbol y medición, con la parcela, el número de árbol, el año y el diámetro.",
                Resultados.Nivel.AVISO,
            )
            return
        }

        // Computes the study, keeps the result for the exports, paints it and reports the study
        // name on the status bar.
        val calculo = CalculoDeCrecimiento.calcular(estudio)
        ultimo = calculo
        InformeCrecimiento.pintar(lienzo, calculo)
        estado.informar("${t("Estudio calculado")}: ${estudio.nombre}")
    }

    // --- informes -----------------------------------------------------------------------

    private fun descargarPdf() {
        // The export continues only when Funciones.pedir returns true for Funcion.INFORME; it then
        // needs a prior calculation and a chosen destination.
        if (!Funciones.pedir(Funcion.INFORME, componente)) return
        val calculo = ultimo ?: return avisa("Calcula primero el estudio y después descarga el informe.")
        val destino = pedirDestino(calculo.estudio.nombre, "pdf", "Guardar el informe en PDF", "Documento PDF")
            ?: return

        // Any error from generating the PDF is shown with its message; on success the user is
        // offered the chance to open the file.
        runCatching { InformeCrecimientoPdf.generar(destino, calculo) }
            .onSuccess { ofrecerAbrir(destino) }
            .onFailure { fallo ->
                JOptionPane.showMessageDialog(
                    componente,
                    t("No se pudo guardar el informe.") + System.lineSeparator() + (fallo.message ?: ""),
                    t("Error al guardar"),
                    JOptionPane.ERROR_MESSAGE,
                )
            }
    }

    private fun descargarExcel() {
        // The same gating as the PDF export, here for Funcion.HOJA.
        if (!Funciones.pedir(Funcion.HOJA, componente)) return
        val calculo = ultimo ?: return avisa("Calcula primero el estudio y después descarga las tablas.")
        val destino = pedirDestino(calculo.estudio.nombre, "xlsx", "Guardar las tablas en Excel", "Libro de Excel")
            ?: return

        // Las tablas las escribe la acción «crecimiento.excel» del ejecutor; aquí se pide el destino y se abre después.
        val salida = Ejecutor.ejecutar(
            "crecimiento.excel",
            linkedMapOf(
                "estudio" to Valor.Texto(calculo.estudio.nombre),
                "destino" to Valor.Texto(destino.absolutePath),
            ),
        )
        // A result that is neither Bien nor Fallo is ignored without any message.
        when (salida) {
            is Resultado.Bien -> ofrecerAbrir(destino)
            is Resultado.Fallo -> JOptionPane.showMessageDialog(
                componente,
                t("No se pudieron guardar las tablas.") + System.lineSeparator() + salida.mensaje,
                t("Error al guardar"),
                JOptionPane.ERROR_MESSAGE,
            )
            else -> {}
        }
    }

    /** Pide el nombre y la carpeta, con la extensión puesta si hizo falta. */
    private fun pedirDestino(nombre: String, extension: String, titulo: String, descripcion: String): File? {
        // Suggests the study name with characters not allowed in file names replaced by hyphens;
        // for example, "Pinar 2/Norte" becomes "Pinar 2-Norte.pdf".
        val elegir = JFileChooser().apply {
            dialogTitle = t(titulo)
            selectedFile = File(nombre.replace(Regex("""[\\/:*?"<>|]"""), "-") + ".$extension")
            fileFilter = FileNameExtensionFilter(t(descripcion), extension)
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        // Returns null when the user cancels, and every caller then stops.
        if (elegir.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return null
        var destino = elegir.selectedFile
        // The extension check ignores case, so "Informe.PDF" is kept as is, while "Informe"
        // becomes "Informe.pdf".
        if (!destino.name.lowercase().endsWith(".$extension")) destino = File("${destino.absolutePath}.$extension")
        // Remembers the destination folder, the same one the import chooser starts in.
        destino.parentFile?.let { Preferencias.guardarUltimaCarpeta(it) }
        return destino
    }

    /** Ofrece abrir el archivo guardado con la aplicación del sistema. */
    private fun ofrecerAbrir(destino: File) {
        val abrir = JOptionPane.showConfirmDialog(
            componente,
            t("Guardado en:") + System.lineSeparator() + destino.absolutePath +
                System.lineSeparator() + System.lineSeparator() + t("¿Abrirlo ahora?"),
            t("Crecimiento y rendimiento"),
            JOptionPane.YES_NO_OPTION,
        )
        // Errors while opening the file with the system application are swallowed; the file has
        // already been saved.
        if (abrir == JOptionPane.YES_OPTION) runCatching { Desktop.getDesktop().open(destino) }
    }

    private fun avisa(texto: String) {
        // The text is translated through t, so callers pass the Spanish key.
        JOptionPane.showMessageDialog(componente, t(texto), t("Crecimiento y rendimiento"), JOptionPane.INFORMATION_MESSAGE)
    }

    /**
     * Only repeats the value the Modulo interface provides.
     */
    override val pantallaAmplia: Boolean
        get() = super.pantallaAmplia

    /**
     * Wraps a study so the combo box lists it by name while still keeping the study, and its id,
     * for selection.
     */
    private class Opcion(val estudio: EstudioCrecimiento) {
        override fun toString() = estudio.nombre
    }
}
