/*
 * Builds the Swing screen for multi-species circular-plot inventories, with a tree on the left and
 * a card panel on the right that shows one of four views: empty, inventory, plot or results. Tree
 * clicks and context-menu items call the open, edit and delete methods. Each of these passes a
 * copy-building lambda to InventariosCirculares.actualizar, then shows the returned inventory and
 * refreshes the panels. Calculating runs in a SwingWorker and keeps the result with the
 * inventory's id, and the PDF and Excel downloads read that pair back. The screen is built once,
 * on the first componente() call, and the lateinit panels exist only after that call.
 */
package com.belleno.escritorio.modulos.circulares

import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.informes.FormaDeParcela
import com.belleno.escritorio.informes.InformeDeParcelasPdf
import com.belleno.escritorio.modulos.captura.CabeceraInventario
import com.belleno.escritorio.modulos.captura.VentanaArboles
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord
import com.talbetec.data.circularmulti.CircularPlotGeometry
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Desktop
import java.awt.FlowLayout
import java.io.File
import java.time.LocalDate
import java.util.UUID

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
 * Inventario por parcelas circulares multiespecie: árbol por árbol, con el centro
 * georreferenciado, diversidad, índice del valor de importancia y muestreo estratificado.
 */
class ModuloCirculares(private val estado: BarraEstado) : Modulo {

    override val id = "circulares"
    override val titulo = "Parcelas circulares"
    override val descripcion =
        "Inventario por parcelas circulares multiespecie: arbol por arbol, con el centro georreferenciado, diversidad, IVI y muestreo estratificado."
    override val grupo = Modulo.Grupo.PROYECTO

    /**
     * Holds the four views under the companion keys, and ir() switches between them; ir() casts
     * this layout to CardLayout, so the layout must stay a CardLayout.
     */
    private val tarjetas = JPanel(CardLayout())
    private val resultados = Resultados()
    /**
     * Null until the first componente() call and cached afterwards. It is also the parent of every
     * dialog, so dialogs opened before the build have no parent window.
     */
    private var componente: JComponent? = null

    /**
     * Assigned only inside componente(). Touching these earlier throws
     * UninitializedPropertyAccessException, which is why alMostrar first checks that componente is
     * set.
     */
    private lateinit var arbol: ArbolCirculares
    private lateinit var panelInventario: PanelInventarioCircular
    private lateinit var panelParcela: PanelParcelaCircular

    /** El último cálculo y a qué inventario pertenece, para el documento. */
    private var ultimoResultado: SquareInventoryResult? = null
    /**
     * Stores the id rather than the inventory object. paraDocumento looks the id up in the current
     * list, so it finds the latest saved version, or nothing if the inventory was deleted.
     */
    private var idUltimoInventario: String? = null

    /**
     * Later calls return the cached root, so the tree, panels and cards are created only once.
     */
    override fun componente(): JComponent {
        componente?.let { return it }

        // Loads the inventory list only when it is empty, so reopening the screen does not reload
        // it.
        if (InventariosCirculares.lista.isEmpty()) InventariosCirculares.cargar()

        // The tree gets method references, so opening, selecting and filling its context menu all
        // come back into this class.
        arbol = ArbolCirculares(
            alElegirInventario = ::abrirInventario,
            alElegirParcela = ::abrirParcela,
            alCompletarMenu = ::llenarMenu,
        )
        arbol.anadirAccion(Boton("Nuevo inventario").apply {
            toolTipText = Idiomas.t("Crea un inventario de parcelas circulares multiespecie")
            addActionListener { nuevoInventario() }
        })

        panelInventario = PanelInventarioCircular(
            alEditar = ::editarInventario,
            alNuevaParcela = ::nuevaParcela,
            alImportar = ::importar,
            alCalcular = ::calcular,
        )
        panelParcela = PanelParcelaCircular(
            alEditar = ::editarParcela,
            alAnotar = ::anotarArboles,
            alDuplicar = ::duplicarParcela,
            alBorrar = ::borrarParcela,
        )

        // The first card added is the one CardLayout shows until ir() is called.
        tarjetas.add(vistaVacia(), VACIO)
        tarjetas.add(panelInventario, INVENTARIO)
        tarjetas.add(panelParcela, PARCELA)
        tarjetas.add(vistaResultados(), RESULTADOS)

        // The divider starts 252 px from the left. resizeWeight 0 gives all extra width to the
        // cards when the window grows.
        val division = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, arbol, tarjetas).apply {
            dividerLocation = 252
            resizeWeight = 0.0
            isContinuousLayout = true
            border = null
            dividerSize = 6
        }
        val raiz = JPanel(BorderLayout()).apply { add(division, BorderLayout.CENTER) }
        componente = raiz

        // The tree is refreshed before selecting, so the open inventory is already in it. With no
        // inventory open, the empty view is shown.
        arbol.refrescar()
        InventariosCirculares.actual?.let { arbol.elegir(it) } ?: ir(VACIO)
        return raiz
    }

    // ----- Vistas -----

    private fun vistaVacia(): JPanel =
        JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            border = Tema.margen(80, 60, 60, 60)

            add(Tema.titulo("Todavia no hay ningun inventario de parcelas circulares", 17f).apply {
                alignmentX = JPanel.LEFT_ALIGNMENT
            })
            add(Box.createVerticalStrut(10))
            add(Etiqueta(
                "<html>Parcelas circulares del mismo radio, replanteadas con la cinta desde un centro<br>" +
                    "estaqueado, en las que se mide arbol por arbol: especie, diametro y altura.<br><br>" +
                    "Es el dise\u00f1o habitual en bosque natural latifoliado, donde hay muchas especies:<br>" +
                    "de aqui salen la diversidad, el indice de valor de importancia y la distribucion<br>" +
                    "por clase diametrica.<br><br>" +
                    "De cada parcela se guarda su CENTRO como coordenada, en geografica y en UTM, para<br>" +
                    "poder volver a ella y situarla en un plano.<br><br>" +
                    "Crea uno y aparecera aqui a la izquierda.</html>"
            ).apply {
                font = Tema.fuente(13f)
                foreground = Tema.TINTA_SUAVE
                alignmentX = JPanel.LEFT_ALIGNMENT
            })
            add(Box.createVerticalStrut(20))
            add(Boton("Nuevo inventario").apply {
                alignmentX = JPanel.LEFT_ALIGNMENT
                addActionListener { nuevoInventario() }
            })
            add(Box.createVerticalGlue())
        }

    private fun vistaResultados(): JPanel {
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
            // Does nothing when no inventory is open, because abierto() returns null.
            add(boton("Volver al inventario", "Cierra el informe y vuelve al resumen") {
                abierto()?.let(::abrirInventario)
            })
            add(boton("Recalcular", "Vuelve a calcular con los datos de ahora") { calcular() })
            add(boton("Descargar PDF",
                "Guarda el informe completo en un documento con formato APA") { descargarPdf() })
            add(boton("Descargar Excel",
                "Todas las tablas del resultado, cada una en su hoja, con los numeros como numeros") { descargarExcel() })
        }
        return JPanel(BorderLayout()).apply {
            add(barra, BorderLayout.NORTH)
            add(resultados, BorderLayout.CENTER)
        }
    }

    private fun ir(vista: String) {
        (tarjetas.layout as CardLayout).show(tarjetas, vista)
    }

    /**
     * The open inventory is module-wide state in InventariosCirculares, not a field of this class.
     */
    private fun abierto(): CircularMultiPlotInventory? = InventariosCirculares.actual

    // ----- Apertura -----

    private fun abrirInventario(inv: CircularMultiPlotInventory) {
        // Marks the inventory as current and clears the plot panel, so refrescarTodo does not
        // refresh a plot from another inventory, then shows the inventory card.
        InventariosCirculares.abrir(inv)
        panelParcela.olvidar()
        panelInventario.mostrar(inv)
        ir(INVENTARIO)
    }

    private fun abrirParcela(inv: CircularMultiPlotInventory, p: CircularMultiPlotRecord) {
        // Also marks the plot's inventory as current, so abierto() agrees with the plot shown.
        InventariosCirculares.abrir(inv)
        panelParcela.mostrar(inv, p)
        ir(PARCELA)
    }

    private fun refrescarTodo() {
        arbol.refrescar()
        estado.refrescar()
        panelInventario.refrescar()
        // The plot panel is refreshed only while it holds a plot, because after olvidar() it has
        // nothing to redraw.
        if (panelParcela.parcelaAbierta() != null) panelParcela.refrescar()
    }

    // ----- Menú contextual del árbol -----

    private fun llenarMenu(
        menu: JPopupMenu, inv: CircularMultiPlotInventory?, p: CircularMultiPlotRecord?,
    ) {
        // The plot case must come first, since a plot row also carries its inventory. With neither
        // set, only "new inventory" is offered.
        when {
            inv != null && p != null -> {
                menu.add(item("Abrir parcela") { abrirParcela(inv, p) })
                // The plot actions read their inventory and plot from panelParcela, not from
                // arguments, so each item first opens the clicked plot.
                menu.add(item("Anotar arboles") { abrirParcela(inv, p); anotarArboles() })
                menu.add(item("Datos de la parcela") { abrirParcela(inv, p); editarParcela() })
                menu.add(item("Duplicar parcela") { abrirParcela(inv, p); duplicarParcela() })
                menu.addSeparator()
                menu.add(item("Borrar parcela") { abrirParcela(inv, p); borrarParcela() })
            }
            inv != null -> {
                menu.add(item("Abrir inventario") { abrirInventario(inv) })
                // These actions read abierto(), so the clicked inventory is opened first. Deleting
                // takes the inventory directly and needs no open step.
                menu.add(item("Datos del inventario") { abrirInventario(inv); editarInventario() })
                menu.add(item("Nueva parcela") { abrirInventario(inv); nuevaParcela() })
                menu.add(item("Importar parcelas") { abrirInventario(inv); importar() })
                menu.add(item("Calcular inventario") { abrirInventario(inv); calcular() })
                menu.addSeparator()
                menu.add(item("Borrar inventario") { borrarInventario(inv) })
            }
            else -> menu.add(item("Nuevo inventario") { nuevoInventario() })
        }
    }

    private fun item(texto: String, accion: () -> Unit) =
        JMenuItem(texto).apply { addActionListener { accion() } }

    // ----- Inventario -----

    private fun nuevoInventario() {
        // The draft starts with an empty name and a 11.28 m radius, which gives an area of
        // π·11.28² ≈ 399.7 m², about 400 m².
        val borrador = CircularMultiPlotInventory(
            name = "",
            objective = SquareInventoryObjective.DIVERSITY_AND_STRUCTURE,
            geometry = CircularPlotGeometry.fromRadius(11.28),
        )
        // A null return means the dialog was cancelled, and nothing is created. The confidence
        // level starts at 0.95.
        val editado = FichaInventarioCircular.abrir(
            componente, borrador, confianza = 0.95,
            titulo = "Nuevo inventario de parcelas circulares",
            menosTexto = "Crear inventario",
        ) ?: return

        // Creates a stored inventory for the chosen project, then replaces its contents with the
        // edited draft. copy(id = it.id) keeps the new stored id instead of the draft's id.
        val inv = InventariosCirculares.nuevo(editado.inventario.projectId)
        val guardado = InventariosCirculares.actualizar(inv) { editado.inventario.copy(id = it.id) }
        // The confidence level is kept apart from the inventory and set after the save, using the
        // saved object.
        InventariosCirculares.fijarConfianza(guardado, editado.confianza)

        arbol.refrescar()
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    private fun editarInventario() {
        // avisa returns Unit, so `return avisa(...)` shows the message and leaves the method in
        // one step.
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        val editado = FichaInventarioCircular.abrir(
            componente, inv, InventariosCirculares.confianzaDe(inv),
            titulo = "Datos de ${EtiquetasCirculares.nombre(inv)}",
            menosTexto = "Guardar",
        ) ?: return

        // As in creation, the edited copy takes the stored id, so the edit replaces the open
        // inventory and does not add a new one.
        val guardado = InventariosCirculares.actualizar(inv) { editado.inventario.copy(id = it.id) }
        InventariosCirculares.fijarConfianza(guardado, editado.confianza)
        panelInventario.mostrar(guardado)
        refrescarTodo()
    }

    private fun borrarInventario(inv: CircularMultiPlotInventory) {
        // The prompt gives the plot and tree counts that will be lost, read from the inventory
        // passed in.
        val r = JOptionPane.showConfirmDialog(
            componente,
            "Borrar \"${EtiquetasCirculares.nombre(inv)}\" con sus ${inv.plots.size} parcela(s) " +
                "y ${inv.trees.size} arbol(es)?${System.lineSeparator()}No se puede deshacer.",
            Idiomas.t("Borrar inventario"), JOptionPane.YES_NO_OPTION,
        )
        if (r != JOptionPane.YES_OPTION) return

        // Both panels drop their references before deletion, so neither keeps showing the deleted
        // inventory.
        panelParcela.olvidar()
        panelInventario.olvidar()
        InventariosCirculares.borrar(inv)
        arbol.refrescar()
        // After deletion, opens and selects whichever inventory is now current, or shows the empty
        // view if none is left.
        InventariosCirculares.actual?.also { abrirInventario(it); arbol.elegir(it) } ?: ir(VACIO)
    }

    // ----- Parcelas -----

    private fun nuevaParcela() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // The next number is the highest existing number plus one, so plots 1, 2 and 5 give 6, and
        // no plots give 1. The stratum is taken from that highest-numbered plot.
        val anterior = inv.plots.maxByOrNull { it.number }
        val borrador = CircularMultiPlotRecord(
            number = (anterior?.number ?: 0) + 1,
            stratum = anterior?.stratum.orEmpty(),
        )
        // Copying from the previous plot is offered only when a previous plot exists.
        val nueva = FichaParcelaCircular.abrir(
            componente, inv, borrador, "Nueva parcela", "Crear parcela",
            recogerDelAnterior = anterior != null,
        ) ?: return

        // The new plot is appended, then opened and selected in the tree by its id.
        val guardado = InventariosCirculares.actualizar(inv) { it.copy(plots = it.plots + nueva) }
        abrirParcela(guardado, nueva)
        arbol.elegirParcela(nueva.id)
    }

    private fun editarParcela() {
        // Both values come from the plot panel, so only the plot currently shown can be edited.
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        val editada = FichaParcelaCircular.abrir(
            componente, inv, p, "Datos de la parcela ${p.number}", "Guardar",
        ) ?: return

        val guardado = InventariosCirculares.actualizar(inv) {
            // The edited plot replaces the plot with the same id. If no plot has that id, the list
            // stays unchanged.
            it.copy(plots = it.plots.map { q -> if (q.id == editada.id) editada else q })
        }
        abrirParcela(guardado, editada)
        refrescarTodo()
    }

    private fun anotarArboles() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")

        // The expansion factor comes from the plot geometry, so the tree window can scale per-plot
        // values to per-hectare values.
        val nuevos = VentanaArboles.abrir(
            padre = componente,
            numeroParcela = p.number,
            idParcela = p.id,
            factorHa = inv.geometry.expansionFactorHa,
            actuales = InventariosCirculares.arbolesDe(inv, p),
        ) ?: return

        // Los árboles de esta parcela se sustituyen por los anotados.
        val guardado = InventariosCirculares.actualizar(inv) {
            // Trees of other plots are kept unchanged. If the window returns an empty list, this
            // plot ends up with no trees.
            it.copy(trees = it.trees.filterNot { a -> a.plotId == p.id } + nuevos)
        }
        // Reopens the same plot record, because only the trees changed and the plot itself did
        // not.
        abrirParcela(guardado, p)
        refrescarTodo()
    }

    private fun duplicarParcela() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")

        // El centro no se copia.
        val copia = p.copy(
            id = UUID.randomUUID().toString(),
            number = (inv.plots.maxOfOrNull { it.number } ?: 0) + 1,
            center = null,
        )
        val guardado = InventariosCirculares.actualizar(inv) { it.copy(plots = it.plots + copia) }
        abrirParcela(guardado, copia)
        arbol.elegirParcela(copia.id)
    }

    private fun borrarParcela() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")

        // Counted only to show in the confirmation prompt.
        val cuantos = InventariosCirculares.arbolesDe(inv, p).size
        val r = JOptionPane.showConfirmDialog(
            componente,
            "Borrar la parcela ${p.number} con sus $cuantos arbol(es)?",
            Idiomas.t("Borrar parcela"), JOptionPane.YES_NO_OPTION,
        )
        if (r != JOptionPane.YES_OPTION) return

        // The plot and its trees are removed together, so no tree is left pointing to a missing
        // plotId.
        val guardado = InventariosCirculares.actualizar(inv) {
            it.copy(
                plots = it.plots.filter { q -> q.id != p.id },
                trees = it.trees.filter { a -> a.plotId != p.id },
            )
        }
        // Clears the plot panel, then shows the inventory that no longer has this plot.
        panelParcela.olvidar()
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    // ----- Importar -----

    private fun importar() {
        // Only shows a message and does not change any data.
        avisa(
            "La importacion de parcelas circulares todavia no esta disponible en el escritorio." +
                System.lineSeparator() + System.lineSeparator() +
                "Mientras tanto, los arboles se pueden pegar desde Excel dentro de la ventana " +
                "Anotar arboles de cada parcela.",
        )
    }

    // ----- Calcular y documentos -----

    private fun calcular() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")

        // Each entry is a separate message. Any entry blocks the calculation, and the entries are
        // shown separated by blank lines.
        val falta = InventariosCirculares.faltaParaCalcular(inv)
        if (falta.isNotEmpty()) {
            JOptionPane.showMessageDialog(
                componente, falta.joinToString(System.lineSeparator() + System.lineSeparator()),
                Idiomas.t("Falta algo para poder calcular"), JOptionPane.WARNING_MESSAGE,
            )
            return
        }

        // Switches to the results card and shows a progress note before the background work
        // starts.
        ir(RESULTADOS)
        resultados.limpiar()
        resultados.nota("Calculando ${EtiquetasCirculares.nombre(inv)}...")
        // Read once on the interface thread, so the calculation and the display use the same
        // confidence level.
        val confianza = InventariosCirculares.confianzaDe(inv)
        // El cálculo va fuera del hilo de la interfaz.
        object : SwingWorker<SquareInventoryResult, Unit>() {
            override fun doInBackground(): SquareInventoryResult =
                InventariosCirculares.calcular(inv, confianza)

            // done() runs on the Swing event thread. get() wraps a calculation error in an
            // ExecutionException, so its cause carries the real message.
            override fun done() {
                runCatching { get() }
                    .onSuccess { r ->
                        ultimoResultado = r
                        // The id belongs to the inventory as it was when the calculation started.
                        idUltimoInventario = inv.id
                        resultados.mostrar(cabeceraDe(inv), r, confianza)
                    }
                    .onFailure {
                        resultados.limpiar()
                        resultados.nota("No se pudo calcular: ${(it.cause ?: it).message.orEmpty()}")
                    }
            }
        }.execute()
    }

    /** La cabecera de un inventario. */
    internal fun cabeceraDe(inv: CircularMultiPlotInventory) = CabeceraInventario(
        nombre = EtiquetasCirculares.nombre(inv),
        sitio = inv.metadata.site,
        municipio = inv.metadata.municipality,
        fecha = inv.metadata.date,
        tecnico = inv.metadata.technician,
        anchoClase = inv.diameterClassWidthCm,
        origen = inv.diameterClassOriginCm,
        estratos = InventariosCirculares.estratosDe(inv),
        formaDeParcela = "circulares de radio %.2f m".format(inv.geometry.radiusM),
    )

    /**
     * Returns null before any calculation, or when the calculated inventory has been deleted. The
     * result is paired with the inventory's current stored version, which may have changed since
     * the calculation.
     */
    private fun paraDocumento(): Pair<CircularMultiPlotInventory, SquareInventoryResult>? {
        val resultado = ultimoResultado ?: return null
        val inv = InventariosCirculares.lista.firstOrNull { it.id == idUltimoInventario } ?: return null
        return inv to resultado
    }

    private fun descargarPdf() {
        // The PDF is produced only when Funciones.pedir allows the INFORME function.
        if (!Funciones.pedir(Funcion.INFORME, componente)) return
        val (inv, r) = paraDocumento() ?: return avisa("Calcula primero el inventario y despues descarga el informe.")

        // The chooser opens in the last folder used, with a name built from the inventory name and
        // today's date.
        val destino = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el informe en PDF")
            selectedFile = File("${nombreDeArchivo(inv)}.pdf")
            fileFilter = FileNameExtensionFilter("Documento PDF", "pdf")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }.let {
            // Cancelling the chooser returns from descargarPdf itself, because the lambda is
            // inlined.
            if (it.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
            // The extension check ignores case, so "informe.PDF" is kept as it is and "informe"
            // becomes "informe.pdf".
            it.selectedFile.let { f ->
                if (f.name.lowercase().endsWith(".pdf")) f else File(f.absolutePath + ".pdf")
            }
        }
        // Remembers the folder for the next save dialog in either download.
        destino.parentFile?.let(Preferencias::guardarUltimaCarpeta)

        // Any error while generating the file is caught and shown. When the error has no message,
        // a hint about folder write access is shown instead.
        runCatching {
            InformeDeParcelasPdf.generar(
                destino, inv.toSharedEngineInventory(), r,
                InventariosCirculares.confianzaDe(inv),
                FormaDeParcela.circular(inv.geometry.radiusM),
            )
        }.onSuccess { ofrecerAbrir(destino, "Informe en PDF", "el lector de PDF") }
            .onFailure {
                JOptionPane.showMessageDialog(
                    componente,
                    "No se pudo guardar el informe.${System.lineSeparator()}${System.lineSeparator()}" +
                        it.message.orEmpty().ifBlank { "Comprueba que la carpeta se puede escribir." },
                    Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE,
                )
            }
    }

    /** Las tablas del resultado en Excel. */
    private fun descargarExcel() {
        // Like the PDF download, this depends on Funciones.pedir, here for the HOJA function.
        if (!Funciones.pedir(Funcion.HOJA, componente)) return
        // Only the inventory is used here. The saved result is not passed, so the export command
        // gets just the inventory name and the file path.
        val (inv, _) = paraDocumento() ?: return avisa("Calcula primero el inventario y despues descarga las tablas.")

        val destino = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar las tablas en Excel")
            selectedFile = File("${nombreDeArchivo(inv)}.xlsx")
            fileFilter = FileNameExtensionFilter("Libro de Excel", "xlsx")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }.let {
            if (it.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
            it.selectedFile.let { f ->
                if (f.name.lowercase().endsWith(".xlsx")) f else File(f.absolutePath + ".xlsx")
            }
        }
        destino.parentFile?.let(Preferencias::guardarUltimaCarpeta)

        // The command gets its arguments as named text values in a LinkedHashMap, which keeps them
        // in insertion order.
        when (val salida = Ejecutor.ejecutar(
            "circular.excel",
            linkedMapOf("inventario" to Valor.Texto(EtiquetasCirculares.nombre(inv)), "destino" to Valor.Texto(destino.absolutePath)),
        )) {
            is Resultado.Fallo -> JOptionPane.showMessageDialog(
                componente,
                "No se pudieron guardar las tablas.${System.lineSeparator()}${System.lineSeparator()}${salida.mensaje}",
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE,
            )
            is Resultado.Bien -> ofrecerAbrir(destino, "Tablas en Excel", "Excel")
        }
    }

    /**
     * The file has already been saved when this asks. A failure to open it is reported without
     * touching the saved file.
     */
    private fun ofrecerAbrir(destino: File, titulo: String, programa: String) {
        val abrir = JOptionPane.showConfirmDialog(
            componente,
            "Guardado en:${System.lineSeparator()}${destino.absolutePath}" +
                "${System.lineSeparator()}${System.lineSeparator()}Abrirlo ahora?",
            titulo, JOptionPane.YES_NO_OPTION,
        )
        if (abrir == JOptionPane.YES_OPTION) {
            runCatching { Desktop.getDesktop().open(destino) }
                .onFailure { avisa("El archivo se guardo, pero no se pudo abrir $programa.") }
        }
    }

    /**
     * Every character that is not a letter or digit becomes '-', runs of '-' collapse to one, and
     * edge dashes are trimmed. For example, " Plot #3 " becomes "Plot-3", and a name with no
     * letters or digits falls back to "circulares".
     */
    private fun nombreDeArchivo(inv: CircularMultiPlotInventory): String {
        val base = EtiquetasCirculares.nombre(inv)
            .map { if (it.isLetterOrDigit()) it else '-' }
            .joinToString("")
            .replace(Regex("-+"), "-")
            .trim('-')
            .ifBlank { "circulares" }
        // LocalDate.toString gives an ISO date, so the name ends in year-month-day.
        return "Inventario-$base-${LocalDate.now()}"
    }

    /**
     * The tree is refreshed only after the screen is built, because before that arbol is not yet
     * initialized.
     */
    override fun alMostrar() {
        if (componente != null) arbol.refrescar()
        estado.refrescar()
    }

    /**
     * Shows a plain information dialog over the module's root component.
     */
    private fun avisa(texto: String) =
        JOptionPane.showMessageDialog(componente, texto)

    /**
     * Card keys, shared by tarjetas.add and ir.
     */
    private companion object {
        const val VACIO = "vacio"
        const val INVENTARIO = "inventario"
        const val PARCELA = "parcela"
        const val RESULTADOS = "resultados"
    }
}
