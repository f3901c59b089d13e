/*
 * Manages the pre-sampling workspace in Swing: a tree of inventories and their plots on the left,
 * and on the right a card panel that switches between an empty view, the inventory summary, one
 * plot's sheet and the results of a calculation. The view is built once, lazily, in componente().
 * The tree and the two panels report user actions through lambdas, and those lambdas land on
 * abrirInventario, abrirParcela, the dialogs and the save and refresh methods. Every view change
 * first saves the open plot. The calculation runs in a SwingWorker, and only the most recent
 * worker may paint. Its result and inventory are kept so the PDF and Excel downloads can use them,
 * while Inventarios holds the shared current inventory and does the saving.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.automatizacion.AnotarDesdeLaVentana
import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.informes.InformeMuestreoPdf
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.ParcelaPre
import com.talbetec.data.PremuestreoEngine
import com.talbetec.data.PremuestreoImport

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Desktop
import java.awt.FlowLayout
import java.io.File
import java.time.LocalDate

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSplitPane
import javax.swing.SwingWorker
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Premuestreo: los inventarios con sus parcelas.
 *
 * A la izquierda los inventarios con sus parcelas; a la derecha, segun lo que se pinche, el resumen
 * del inventario, la parcela entera, o los resultados de un cálculo.
 */
class ModuloParcelas(private val estado: BarraEstado) : Modulo {

    override val id = "parcelas"
    override val titulo = "Premuestreo"
    override val descripcion =
        "Inventarios con sus parcelas, el conteo por clase diametrica y la regeneracion. Se guarda solo."
    override val grupo = Modulo.Grupo.PROYECTO

    /**
     * Cached root of the view: null until componente() first runs, and also passed as the parent
     * of every dialog, so dialogs opened before that have no owner window.
     */
    private var componente: JComponent? = null
    /**
     * These lateinit panels exist only after componente() has run; touching them earlier throws,
     * which is why alMostrar checks componente first.
     */
    private lateinit var arbol: ArbolInventarios
    private lateinit var panelInventario: PanelInventario
    private lateinit var panelParcela: PanelParcela
    /**
     * Holds the four views under the keys of the companion object; ir switches between them.
     */
    private val tarjetas = JPanel(CardLayout())
    private val resultados = Resultados()

    /** Lo ultimo que se calculo, para poder descargar sus informes. */
    private var ultimoResultado: PremuestreoEngine.Resultado? = null
    /**
     * Set together with ultimoResultado, and only when a calculation succeeds, so a failed
     * recalculation leaves the previous pair available for the downloads.
     */
    private var ultimoInventario: Inventarios.Inventario? = null

    /** El ultimo calculo lanzado; solo ese pinta sus resultados. */
    private var calculoEnCurso: SwingWorker<*, *>? = null

    /**
     * Returns the cached panel on every call after the first, so the tree, panels and cards are
     * built only once.
     */
    override fun componente(): JComponent {
        componente?.let { return it }
        // Inventories are loaded on first display only when the list is still empty, so anything
        // already in memory is not reloaded over.
        if (Inventarios.lista.isEmpty()) Inventarios.cargar()

        arbol = ArbolInventarios(
            alElegirInventario = { abrirInventario(it) },
            alElegirParcela = { inv, p -> abrirParcela(inv, p) },
            alPedirMenu = { menu, inv, p -> llenarMenu(menu, inv, p) },
        )
        arbol.anadirAccion(
            Boton("Nuevo inventario").apply {
                toolTipText = Idiomas.t("Crea un inventario vacío")
                addActionListener { nuevoInventario() }
            },
        )

        panelInventario = PanelInventario(
            alGuardar = { refrescarTodo() },
            alEditar = { editarInventario(Inventarios.actual) },
            alRodales = { editarRodales(Inventarios.actual) },
            alAbrirParcela = {
                val inv = Inventarios.actual
                if (inv != null) { abrirParcela(inv, it); arbol.elegir(it) }
            },
            alImportar = { importar(Inventarios.actual) },
            alCalcular = { calcular() },
        )
        panelParcela = PanelParcela(
            alGuardar = { refrescarTodo() },
            alEditar = { editarParcela() },
            alDuplicar = { duplicarParcelaAbierta() },
            alBorrar = { borrarParcelaAbierta() },
        )

        // CardLayout shows the first card added, so the empty view is what appears until ir picks
        // another one.
        tarjetas.add(vistaVacia(), VACIO)
        tarjetas.add(panelInventario, INVENTARIO)
        tarjetas.add(panelParcela, PARCELA)
        tarjetas.add(vistaResultados(), RESULTADOS)

        val caja = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, arbol, tarjetas).apply {
            // The tree starts 252 pixels wide, and a resizeWeight of 0 gives all extra width to
            // the right-hand cards when the window grows.
            dividerLocation = 252
            resizeWeight = 0.0
            isContinuousLayout = true
            border = null
            dividerSize = 6
        }
        val panel = JPanel(BorderLayout()).apply { add(caja, BorderLayout.CENTER) }
        componente = panel

        arbol.refrescar()
        // With a current inventory the tree selects it; with none, the empty card is shown
        // explicitly.
        Inventarios.actual?.let { arbol.elegir(it) } ?: ir(VACIO)
        return panel
    }

    // ----- Vistas -----------------------------------------------------------------------

    private fun vistaVacia(): JPanel {
        val caja = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            border = Tema.margen(80, 60, 60, 60)
        }
        val t = Tema.titulo("Todavía no hay ningún inventario abierto", 17f).apply {
            alignmentX = Component.LEFT_ALIGNMENT
        }
        val d = Etiqueta(
            "<html>Un inventario agrupa las parcelas de un mismo trabajo: una finca, un rodal, un año." +
                "<br>Cada parcela guarda su conteo por clase diamétrica, su regeneración natural y sus árboles tipo." +
                "<br><br>Crea uno y aparecerán aquí a la izquierda; se despliega pinchándolo.</html>",
        ).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            font = Tema.fuente(13f)
            foreground = Tema.TINTA_SUAVE
        }
        val nuevo = Boton("Nuevo inventario").apply {
            alignmentX = Component.LEFT_ALIGNMENT
            addActionListener { nuevoInventario() }
        }
        caja.add(t)
        caja.add(Box.createVerticalStrut(10))
        caja.add(d)
        caja.add(Box.createVerticalStrut(20))
        caja.add(nuevo)
        caja.add(Box.createVerticalGlue())
        return caja
    }

    private fun vistaResultados(): JPanel {
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
        }
        barra.add(
            Boton("Volver al inventario").apply {
                toolTipText = Idiomas.t("Cierra el informe y vuelve al resumen")
                addActionListener { Inventarios.actual?.let { abrirInventario(it) } }
            },
        )
        barra.add(
            Boton("Recalcular").apply {
                toolTipText = Idiomas.t("Vuelve a calcular con los datos de ahora")
                addActionListener { calcular() }
            },
        )
        barra.add(
            Boton("Descargar PDF").apply {
                toolTipText = Idiomas.t("Guarda el informe completo en un documento con formato APA")
                addActionListener { descargarPdf() }
            },
        )
        barra.add(
            Boton("Descargar Excel").apply {
                toolTipText = Idiomas.t("Todas las tablas del resultado, cada una en su hoja, con los números como números")
                addActionListener { descargarExcel() }
            },
        )
        return JPanel(BorderLayout()).apply {
            add(barra, BorderLayout.NORTH)
            add(resultados, BorderLayout.CENTER)
        }
    }

    /**
     * The cast always holds because tarjetas is created with a CardLayout.
     */
    private fun ir(vista: String) = (tarjetas.layout as CardLayout).show(tarjetas, vista)

    /**
     * The open plot is saved before the current inventory changes, and the plot panel is then told
     * to drop its plot so the summary is the only active view.
     */
    private fun abrirInventario(inv: Inventarios.Inventario) {
        guardarParcelaAbierta()
        Inventarios.abrir(inv)
        panelParcela.olvidar()
        panelInventario.mostrar(inv)
        ir(INVENTARIO)
    }

    /**
     * Unlike abrirInventario, the plot panel is not told to forget anything here, because mostrar
     * hands it the new plot directly after the old one has been saved.
     */
    private fun abrirParcela(inv: Inventarios.Inventario, p: ParcelaPre) {
        guardarParcelaAbierta()
        Inventarios.abrir(inv)
        panelParcela.mostrar(inv, p)
        ir(PARCELA)
    }

    /** Guarda la parcela abierta, si la hay, antes de cambiar de vista. */
    private fun guardarParcelaAbierta() {
        // Saving happens only when the panel holds a plot, so switching views from the summary or
        // the empty card writes nothing.
        if (panelParcela.parcelaAbierta() != null) panelParcela.guardar()
    }

    /**
     * Refreshes the tree, the status bar, the plot sheet (only if a plot is open) and the summary
     * after any save, keeping every view consistent with the stored data.
     */
    private fun refrescarTodo() {
        arbol.refrescar()
        estado.refrescar()
        if (panelParcela.parcelaAbierta() != null) panelParcela.refrescarFicha()
        panelInventario.refrescar()
    }

    // ----- Menus contextuales ------------------------------------------------------------

    private fun llenarMenu(menu: JPopupMenu, inv: Inventarios.Inventario?, p: ParcelaPre?) {
        // The branches are checked in order: a plot with its inventory, then an inventory alone,
        // and otherwise only "Nuevo inventario"; a plot passed without an inventory also falls
        // into that last branch.
        when {
            inv != null && p != null -> {
                menu.add(item("Abrir parcela") { abrirParcela(inv, p) })
                // Each plot action opens the plot first, because editarParcela,
                // duplicarParcelaAbierta and borrarParcelaAbierta all work on whatever plot the
                // plot panel currently holds.
                menu.add(item("Datos de la parcela") { abrirParcela(inv, p); editarParcela() })
                menu.add(item("Duplicar parcela") { abrirParcela(inv, p); duplicarParcelaAbierta() })
                menu.addSeparator()
                menu.add(item("Borrar parcela") { abrirParcela(inv, p); borrarParcelaAbierta() })
            }
            inv != null -> {
                menu.add(item("Abrir inventario") { abrirInventario(inv) })
                menu.add(item("Datos del inventario") { editarInventario(inv) })
                menu.add(item("Rodales del plan") { editarRodales(inv) })
                menu.add(item("Nueva parcela") { nuevaParcela(inv) })
                menu.add(item("Importar parcelas") { importar(inv) })
                // The inventory is opened first because calcular takes no argument and reads
                // Inventarios.actual.
                menu.add(item("Calcular muestreo") { abrirInventario(inv); calcular() })
                menu.addSeparator()
                menu.add(item("Borrar inventario") { borrarInventario(inv) })
            }
            else -> menu.add(item("Nuevo inventario") { nuevoInventario() })
        }
    }

    /**
     * Builds a menu entry that runs the given action when clicked.
     */
    private fun item(texto: String, accion: () -> Unit) = JMenuItem(texto).apply { addActionListener { accion() } }

    // ----- Inventarios -------------------------------------------------------------------

    private fun nuevoInventario() {
        // A null result means the dialog was cancelled, and nothing changes; on success the tree
        // is refreshed before selecting, so the new node exists when elegir looks for it.
        val inv = DialogoInventario.crear(componente) ?: return
        arbol.refrescar()
        abrirInventario(inv)
        arbol.elegir(inv)
    }

    private fun editarInventario(inv: Inventarios.Inventario?) {
        // avisa returns Unit, which lets these guards show a message and leave the method in one
        // statement.
        if (inv == null) return avisa("Abre antes un inventario.")
        // When the dialog reports false, the inventory is neither saved nor refreshed.
        if (!DialogoInventario.editar(componente, inv)) return
        Inventarios.guardar()
        panelInventario.refrescar()
        arbol.refrescar()
    }

    private fun editarRodales(inv: Inventarios.Inventario?) {
        if (inv == null) return avisa("Abre antes un inventario.")
        if (!DialogoRodales.editar(componente, inv)) return
        Inventarios.guardar()
        panelInventario.refrescar()
    }

    private fun borrarInventario(inv: Inventarios.Inventario) {
        // The confirmation names the inventory and its plot count, for example "Borrar "Finca" con
        // sus 12 parcela(s)?"; anything but Yes, including closing the dialog, cancels.
        val r = JOptionPane.showConfirmDialog(
            componente, "Borrar \"${inv.nombre}\" con sus ${inv.parcelas.size} parcela(s)?\nNo se puede deshacer.",
            Idiomas.t("Borrar inventario"), JOptionPane.YES_NO_OPTION,
        )
        if (r != JOptionPane.YES_OPTION) return
        // Compared by identity: the plot panel forgets its plot only when that plot belongs to
        // exactly this inventory object.
        if (panelParcela.inventarioAbierto() === inv) panelParcela.olvidar()
        Inventarios.borrar(inv)
        arbol.refrescar()
        // After deletion, whatever Inventarios now reports as current is opened and selected; if
        // there is none, the empty card is shown.
        Inventarios.actual?.let {
            abrirInventario(it)
            arbol.elegir(it)
        } ?: ir(VACIO)
    }

    // ----- Parcelas ----------------------------------------------------------------------

    private fun nuevaParcela(inv: Inventarios.Inventario) {
        val p = DialogoParcela.crear(componente, inv) ?: return
        abrirParcela(inv, p)
        arbol.elegir(p)
    }

    private fun editarParcela() {
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        if (!DialogoParcela.editar(componente, p)) return
        Inventarios.guardar()
        panelParcela.refrescarFicha()
        refrescarTodo()
    }

    private fun duplicarParcelaAbierta() {
        val inv = panelParcela.inventarioAbierto() ?: return
        val actual = panelParcela.parcelaAbierta() ?: return
        // Saving before copying makes the copy include edits still pending in the panel.
        guardarParcelaAbierta()
        val copia = actual.copiaProfunda().apply {
            // The copy gets the next number after the highest in the inventory: plots numbered 1,
            // 2 and 5 give 6, and an empty list gives 1.
            numero = (inv.parcelas.maxOfOrNull { it.numero } ?: 0) + 1
        }
        // The copy is added to the inventory the plot panel holds, saved, and then opened and
        // selected like any other plot.
        inv.parcelas.add(copia)
        Inventarios.guardar()
        abrirParcela(inv, copia)
        arbol.elegir(copia)
    }

    private fun borrarParcelaAbierta() {
        val inv = panelParcela.inventarioAbierto() ?: return
        val p = panelParcela.parcelaAbierta() ?: return
        // The confirmation shows the plot number and its tree count from totalArboles; only Yes
        // goes ahead.
        val r = JOptionPane.showConfirmDialog(
            componente,
            "Borrar la parcela ${p.numero} con sus ${p.totalArboles()} arbol(es) contados?",
            Idiomas.t("Borrar parcela"), JOptionPane.YES_NO_OPTION,
        )
        if (r != JOptionPane.YES_OPTION) return
        inv.parcelas.remove(p)
        // The panel forgets the plot before abrirInventario runs, so the removed plot is no longer
        // the open one when abrirInventario calls guardarParcelaAbierta.
        panelParcela.olvidar()
        Inventarios.guardar()
        abrirInventario(inv)
        arbol.elegir(inv)
    }

    // ----- Importar ----------------------------------------------------------------------

    private fun importar(destino: Inventarios.Inventario?) {
        // Importing needs a target inventory; with none, a warning is shown and no file is asked
        // for.
        val inv = destino ?: return avisa("Crea o abre antes un inventario donde importar.")
        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Importar parcelas a \"") + inv.nombre + "\""
            fileFilter = FileNameExtensionFilter("Parcelas (xlsx, csv, txt, dbf)", "xlsx", "csv", "txt", "dbf")
            // The chooser starts in the last remembered folder, but importing does not update that
            // folder.
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showOpenDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val archivo = selector.selectedFile

        // Reading the bytes and parsing share one runCatching, so a read error and an unrecognised
        // format both reach onFailure; code inside onSuccess runs outside that protection.
        runCatching {
            val analisis = PremuestreoImport.analizar(archivo.readBytes(), archivo.name)
            PremuestreoImport.construir(analisis)
        }.onSuccess { resultado ->
            if (resultado.parcelas.isEmpty()) {
                // When nothing is recognised, the user is warned and the inventory is left
                // unchanged.
                return@onSuccess avisa("No se reconocio ninguna parcela en ${archivo.name}.")
            }
            // Imported plots are appended to the existing ones as they come, and origen is
            // overwritten with the path of this file.
            inv.parcelas.addAll(resultado.parcelas)
            inv.origen = archivo.absolutePath
            Inventarios.guardar()
            abrirInventario(inv)
            arbol.elegir(inv)
            // The summary reports the plot count and the rows read, and adds a line about problem
            // rows only when the importer returned any.
            JOptionPane.showMessageDialog(
                componente,
                "Importadas ${resultado.parcelas.size} parcela(s) en \"${inv.nombre}\".\n" +
                    "Filas analizadas: ${resultado.filasAnalizadas}." +
                    (if (resultado.problemas.isEmpty()) "" else "\n\n${resultado.problemas.size} fila(s) con problemas."),
            )
        }.onFailure { e ->
            JOptionPane.showMessageDialog(
                componente, "No se pudo importar ${archivo.name}.\n\n${(e.message ?: "").ifBlank { "Formato no reconocido." }}",
                Idiomas.t("Error al importar"), JOptionPane.ERROR_MESSAGE,
            )
        }
    }

    // ----- Calcular ----------------------------------------------------------------------

    private fun calcular() {
        // The open plot is saved first so the calculation sees the latest edits.
        guardarParcelaAbierta()
        val inv = Inventarios.actual ?: return avisa("Abre antes un inventario.")
        if (inv.parcelas.isEmpty()) return avisa("Este inventario no tiene parcelas todavia.")

        // faltaParaCalcular returns the messages about missing data; they are shown separated by
        // blank lines, the inventory dialog is opened, and the check runs again, stopping here if
        // something is still missing.
        val falta = Inventarios.faltaParaCalcular(inv)
        if (falta.isNotEmpty()) {
            JOptionPane.showMessageDialog(
                componente,
                falta.joinToString(System.lineSeparator() + System.lineSeparator()) +
                    System.lineSeparator() + System.lineSeparator() + "Se anaden en Datos del inventario.",
                Idiomas.t("Falta la superficie efectiva"), JOptionPane.WARNING_MESSAGE,
            )
            editarInventario(inv)
            if (Inventarios.faltaParaCalcular(inv).isNotEmpty()) return
        }

        // The results card is cleared and shows a progress note before the worker starts, so the
        // user sees the calculation is under way.
        ir(RESULTADOS)
        resultados.limpiar()
        resultados.nota("Calculando el muestreo de ${inv.nombre}...")

        // El calculo va fuera del hilo de la interfaz.
        object : SwingWorker<PremuestreoEngine.Resultado?, Unit>() {
            // Filled by the calculation's callback on the worker thread and read in done, which
            // Swing runs on the event thread after the background work ends.
            private var diagnostico: String? = null
            override fun doInBackground() = Inventarios.calcular(inv) { diagnostico = it }
            override fun done() {
                // Every calculation replaces calculoEnCurso before execute; a worker that has been
                // replaced by a later Recalcular returns without painting, so older results cannot
                // overwrite newer ones.
                if (calculoEnCurso !== this) return
                // An exception from the calculation and a null result are treated alike: the pane
                // shows the diagnostic if one was reported, or else a generic list of what plots
                // need.
                val r = runCatching { get() }.getOrNull()
                if (r == null) {
                    resultados.limpiar()
                    resultados.aviso(
                        diagnostico ?: "No se pudo calcular. Revisa que las parcelas tengan superficie, " +
                            "conteos y al menos tres arboles tipo con altura medida.",
                        Resultados.Nivel.ERROR,
                    )
                    return
                }
                // Only a successful result is stored and painted, and it is tied to the inventory
                // it was computed for, whatever is open later.
                ultimoResultado = r
                ultimoInventario = inv
                InformeMuestreo.pintar(resultados, inv, r)
            }
        }.also { calculoEnCurso = it }.execute()
    }

    /**
     * Pide al ejecutor la tarea "informe.excel" con el inventario calculado y el archivo elegido.
     */
    private fun descargarExcel() {
        // Funciones.pedir decides whether this function may be used; on false the method stops
        // before asking anything.
        if (!Funciones.pedir(Funcion.HOJA, componente)) return

        // Both stored values must exist, but only the inventory's name is passed to the executor;
        // the stored result is not sent.
        val r = ultimoInventario
        if (ultimoResultado == null || r == null) {
            return avisa("Calcula primero el muestreo y después descarga las tablas.")
        }
        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar las tablas en Excel")
            // The suggested name reuses nombreDeArchivo and swaps its ".pdf" for ".xlsx", so
            // "Finca Norte" becomes "Informe-Finca-Norte-", then today's date, then ".xlsx".
            selectedFile = File(nombreDeArchivo(r.nombre).removeSuffix(".pdf") + ".xlsx")
            fileFilter = FileNameExtensionFilter("Libro de Excel", "xlsx")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        // The extension is checked case-insensitively: "tablas" becomes "tablas.xlsx", while
        // "Tablas.XLSX" is kept as it is.
        val destino = selector.selectedFile.let {
            if (it.name.lowercase().endsWith(".xlsx")) it else File(it.absolutePath + ".xlsx")
        }
        // The chosen folder is remembered for later choosers; the PDF download does not do this.
        Preferencias.guardarUltimaCarpeta(destino.parentFile)

        // The work runs as the named task "informe.excel", with the inventory name and the
        // destination path as text arguments, and the two result branches show either the error
        // message or the confirmation.
        when (val salida = Ejecutor.ejecutar(
            "informe.excel",
            linkedMapOf<String, Valor>(
                "inventario" to Valor.Texto(r.nombre),
                "destino" to Valor.Texto(destino.absolutePath),
            ),
        )) {
            is Resultado.Fallo -> JOptionPane.showMessageDialog(
                componente,
                "No se pudieron guardar las tablas." + System.lineSeparator() + System.lineSeparator() + salida.mensaje,
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE,
            )
            is Resultado.Bien -> {
                // The sheet count is read from the "hojas" entry when the result is a Registro;
                // when the entry is missing, the sentence about sheets is left out.
                val hojas = (salida.valor as? Valor.Registro)?.v?.get("hojas")
                val quiereAbrir = JOptionPane.showConfirmDialog(
                    componente,
                    "Tablas guardadas en:" +
                        System.lineSeparator() + destino.absolutePath +
                        System.lineSeparator() + System.lineSeparator() +
                        (if (hojas != null) "Son ${(hojas as? Valor.Entero)?.v} hojas. " else "") +
                        "Abrirlo ahora?",
                    Idiomas.t("Tablas en Excel"), JOptionPane.YES_NO_OPTION,
                )
                if (quiereAbrir == JOptionPane.YES_OPTION) {
                    // Failure to open the file with the system's default program only shows a
                    // warning, because the workbook is already saved.
                    runCatching { Desktop.getDesktop().open(destino) }
                        .onFailure { avisa("El libro se guardo, pero no se pudo abrir Excel.") }
                }
            }
        }
    }

    private fun descargarPdf() {
        // As with Excel, Funciones.pedir can stop the download before any stored result is
        // checked.
        if (!Funciones.pedir(Funcion.INFORME, componente)) return
        val r = ultimoResultado
        val inv = ultimoInventario
        if (r == null || inv == null) return avisa("Calcula primero el muestreo y después descarga el informe.")

        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el informe en PDF")
            selectedFile = File(nombreDeArchivo(inv.nombre))
            fileFilter = FileNameExtensionFilter("Documento PDF", "pdf")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        // The ".pdf" suffix is added unless the chosen name already ends in it, ignoring case.
        val destino = selector.selectedFile.let {
            if (it.name.lowercase().endsWith(".pdf")) it else File(it.absolutePath + ".pdf")
        }

        // Writing the PDF and recording it share one runCatching, so a failure in either shows the
        // error dialog and skips the offer to open the file.
        runCatching {
            InformeMuestreoPdf.generar(destino, inv, r)
            AnotarDesdeLaVentana.informeGenerado(inv, destino)
        }.onSuccess {
            val abrir = JOptionPane.showConfirmDialog(
                componente,
                "Informe guardado en:" + System.lineSeparator() + destino.absolutePath + System.lineSeparator() + System.lineSeparator() + "Abrirlo ahora?",
                Idiomas.t("Informe en PDF"), JOptionPane.YES_NO_OPTION,
            )
            if (abrir == JOptionPane.YES_OPTION) {
                runCatching { Desktop.getDesktop().open(destino) }
                    .onFailure { avisa("El informe se guardo, pero no se pudo abrir el lector de PDF.") }
            }
        }.onFailure { e ->
            JOptionPane.showMessageDialog(
                componente,
                "No se pudo guardar el informe." + System.lineSeparator() + System.lineSeparator() +
                    (e.message ?: "").ifBlank { "Comprueba que la carpeta se puede escribir." },
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE,
            )
        }
    }

    /** Un nombre de archivo a partir del nombre del inventario: solo letras y cifras, lo demás en guiones. */
    private fun nombreDeArchivo(nombre: String): String {
        // Each character that is not a letter or digit becomes a hyphen, then runs of hyphens
        // collapse and hyphens at the ends are trimmed: "Rodal 7 / Norte" gives "Rodal-7-Norte",
        // and accented letters are kept; "***" leaves nothing, so "inventario" is used instead.
        val base = nombre.trim()
            .map { if (it.isLetterOrDigit()) it else '-' }
            .joinToString("")
            .replace(Regex("-+"), "-")
            .trim('-')
        // LocalDate's text form is year-month-day, so files for the same inventory on different
        // days get different names.
        return "Informe-${base.ifBlank { "inventario" }}-${LocalDate.now()}.pdf"
    }

    /**
     * The tree is refreshed only when the view has been built, since it is lateinit; the status
     * bar is refreshed every time the module is shown.
     */
    override fun alMostrar() {
        if (componente != null) arbol.refrescar()
        estado.refrescar()
    }

    /**
     * Shows a plain message over the module, or with no owner when it is not built yet.
     */
    private fun avisa(texto: String) = JOptionPane.showMessageDialog(componente, texto)

    /**
     * Keys of the four cards in tarjetas, shared by the add calls and ir.
     */
    private companion object {
        const val VACIO = "vacio"
        const val INVENTARIO = "inventario"
        const val PARCELA = "parcela"
        const val RESULTADOS = "resultados"
    }
}
