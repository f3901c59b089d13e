/*
 * Provides the desktop module for fixed-size square-plot inventories: a tree of inventories and
 * plots on the left and a card area on the right. The area switches between an empty view, an
 * inventory summary, a plot panel and a results report. Each edit goes through a dialog, then
 * through InventariosCuadrados.actualizar, and the returned inventory is reopened so panels and
 * tree show the stored version. Calculation runs on a SwingWorker, and a turn counter keeps only
 * the newest run's outcome. Its result is kept for the PDF and Excel downloads, which look the
 * inventory up again by id.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.automatizacion.nombreDeArchivoCuadrado
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.informes.InformeDeParcelasPdf
import com.belleno.escritorio.modulos.captura.CabeceraInventario
import com.belleno.escritorio.modulos.captura.InformeDeParcelas
import com.belleno.escritorio.modulos.captura.VentanaArboles
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquarePlotGeometry
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Desktop
import java.awt.FlowLayout
import java.io.File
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
 * Inventario por parcelas cuadradas de tamano fijo.
 */
class ModuloCuadradas(private val estado: BarraEstado) : Modulo {

    override val id = "cuadradas"
    override val titulo = "Parcelas cuadradas"
    override val descripcion =
        "Inventario por parcelas cuadradas de tamano fijo: arbol por arbol, con diversidad, IVI y muestreo estratificado."
    override val grupo = Modulo.Grupo.PROYECTO

    /**
     * Hosts the four views under the names in the companion object; every name passed to ir must
     * match one used in tarjetas.add.
     */
    private val tarjetas = JPanel(CardLayout())
    /**
     * Report surface filled by the calculation and shown in the results card; internal so other
     * code in the module can read it.
     */
    internal val resultados = Resultados()
    private var componente: JComponent? = null
    /**
     * Set together with idUltimoInventario only after a successful calculation, so the pair always
     * refers to the same run.
     */
    internal var ultimoResultado: SquareInventoryResult? = null
    internal var idUltimoInventario: String? = null
    /**
     * Incremented by every calcular call; a worker whose captured turn no longer equals this value
     * drops its outcome.
     */
    private var turnoDeCalculo = 0

    /**
     * These three are set only inside componente(); reading them earlier throws
     * UninitializedPropertyAccessException, which is why alMostrar checks componente first.
     */
    private lateinit var arbol: ArbolCuadradas
    private lateinit var panelInventario: PanelInventarioCuadrado
    private lateinit var panelParcela: PanelParcelaCuadrada

    override fun componente(): JComponent {
        // The UI is built once and cached; later calls return the same panel.
        componente?.let { return it }
        // Loads stored inventories only when the list is empty, so repeated builds never reload
        // over in-memory data.
        if (InventariosCuadrados.lista.isEmpty()) InventariosCuadrados.cargar()

        arbol = ArbolCuadradas(
            abrirInventario = { abrirInventario(it) },
            abrirParcela = { si, pa -> abrirParcela(si, pa) },
            llenarMenu = { menu, si, pa -> llenarMenu(menu, si, pa) },
        )
        arbol.anadirAccion(Boton("Nuevo inventario").apply {
            toolTipText = Idiomas.t("Crea un inventario de parcelas cuadradas")
            addActionListener { nuevoInventario() }
        })

        panelInventario = PanelInventarioCuadrado(
            onEditarInventario = { editarInventario() },
            onNuevaParcela = { nuevaParcela() },
            onImportar = { importar() },
            onCalcular = { calcular() },
        )
        panelParcela = PanelParcelaCuadrada(
            onEditarParcela = { editarParcela() },
            onAnotarArboles = { anotarArboles() },
            onDuplicar = { duplicarParcela() },
            onBorrar = { borrarParcela() },
        )

        // Order matters only for the card stack: the first card added, the empty view, is what
        // CardLayout shows until ir is called.
        tarjetas.add(vistaVacia(), VACIO)
        tarjetas.add(panelInventario, INVENTARIO)
        tarjetas.add(panelParcela, PARCELA)
        tarjetas.add(vistaResultados(), RESULTADOS)

        val division = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, arbol, tarjetas).apply {
            dividerLocation = 252
            // A resize weight of 0 gives all extra width to the card area, so the tree keeps its
            // 252 pixel width when the window grows.
            resizeWeight = 0.0
            isContinuousLayout = true
            border = null
            dividerSize = 6
        }

        return JPanel(BorderLayout()).also { raiz ->
            raiz.add(division, BorderLayout.CENTER)
            // Assigned before the tree is refreshed and a selection made, so any dialog raised
            // during that selection already has a parent and alMostrar sees the fields as
            // initialised.
            componente = raiz
            arbol.refrescar()
            val actual = InventariosCuadrados.actual
            // With an open inventory the tree selection drives which card appears; otherwise the
            // empty view is shown explicitly.
            if (actual != null) arbol.elegir(actual) else ir(VACIO)
        }
    }

    // ----- Vistas estaticas --------------------------------------------------

    private fun vistaVacia(): JPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = Tema.FONDO
        border = Tema.margen(80, 60, 60, 60)
        add(Tema.titulo("Todavia no hay ningun inventario de parcelas cuadradas", 17f).apply {
            alignmentX = Component.LEFT_ALIGNMENT
        })
        add(Box.createVerticalStrut(10))
        add(Etiqueta(
            "<html>Parcelas cuadradas de tamano fijo, todas iguales, en las que se mide arbol por arbol:<br>" +
                "especie, diametro y altura. De ahi salen el volumen, la diversidad, el indice de valor de<br>" +
                "importancia y la distribucion por clase diametrica.<br><br>" +
                "Si el rodal tiene estratos, cada uno se calcula por separado y despues se ponderan por<br>" +
                "su superficie.<br><br>" +
                "Crea uno y aparecera aqui a la izquierda.</html>"
        ).apply {
            font = Tema.fuente(13f)
            foreground = Tema.TINTA_SUAVE
            alignmentX = Component.LEFT_ALIGNMENT
        })
        add(Box.createVerticalStrut(20))
        add(Boton("Nuevo inventario").apply {
            alignmentX = Component.LEFT_ALIGNMENT
            addActionListener { nuevoInventario() }
        })
        add(Box.createVerticalGlue())
    }

    private fun vistaResultados(): JPanel {
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
            // Does nothing when no inventory is open, leaving the report on screen.
            add(boton("Volver al inventario", "Cierra el informe y vuelve al resumen") {
                abierto()?.let { abrirInventario(it) }
            })
            add(boton("Recalcular", "Vuelve a calcular con los datos de ahora") { calcular() })
            add(boton("Descargar PDF",
                "Guarda el informe completo en un documento con formato APA") { descargarPdf() })
            add(boton("Descargar Excel",
                "Todas las tablas del resultado, cada una en su hoja, con los numeros como numeros") {
                descargarExcel()
            })
        }
        return JPanel(BorderLayout()).apply {
            add(barra, BorderLayout.NORTH)
            add(resultados, BorderLayout.CENTER)
        }
    }

    // ----- Navegacion --------------------------------------------------------

    private fun ir(vista: String) = (tarjetas.layout as CardLayout).show(tarjetas, vista)

    private fun abierto(): SquarePlotInventory? = InventariosCuadrados.actual

    private fun abrirInventario(inv: SquarePlotInventory) {
        InventariosCuadrados.abrir(inv)
        // Drops the previously open plot so plot actions cannot act on a plot from another
        // inventory.
        panelParcela.olvidar()
        panelInventario.mostrar(inv)
        ir(INVENTARIO)
    }

    private fun abrirParcela(inv: SquarePlotInventory, p: SquarePlotRecord) {
        InventariosCuadrados.abrir(inv)
        panelParcela.mostrar(inv, p)
        ir(PARCELA)
    }

    /**
     * Refreshes the tree, status bar and inventory panel; the plot panel only when a plot is open,
     * since it has nothing to redraw otherwise.
     */
    private fun refrescarTodo() {
        arbol.refrescar()
        estado.refrescar()
        panelInventario.refrescar()
        if (panelParcela.parcelaAbierta() != null) panelParcela.refrescar()
    }

    // ----- Menu contextual (derecho) del arbol -------------------------------

    private fun llenarMenu(menu: JPopupMenu, inv: SquarePlotInventory?, p: SquarePlotRecord?) {
        // A null inventory means the click was not on any node, so only creation is offered.
        if (inv == null) {
            menu.add(item("Nuevo inventario") { nuevoInventario() })
            return
        }
        if (p != null) {
            // Every plot action first opens the plot because editarParcela, anotarArboles,
            // duplicarParcela and borrarParcela read the target from panelParcela rather than
            // taking it as a parameter.
            menu.add(item("Abrir parcela") { abrirParcela(inv, p) })
            menu.add(item("Anotar arboles") { abrirParcela(inv, p); anotarArboles() })
            menu.add(item("Datos de la parcela") { abrirParcela(inv, p); editarParcela() })
            menu.add(item("Duplicar parcela") { abrirParcela(inv, p); duplicarParcela() })
            menu.addSeparator()
            menu.add(item("Borrar parcela") { abrirParcela(inv, p); borrarParcela() })
            return
        }
        // Inventory actions likewise open the inventory first, because they act on
        // InventariosCuadrados.actual through abierto().
        menu.add(item("Abrir inventario") { abrirInventario(inv) })
        menu.add(item("Datos del inventario") { abrirInventario(inv); editarInventario() })
        menu.add(item("Nueva parcela") { abrirInventario(inv); nuevaParcela() })
        menu.add(item("Importar parcelas") { abrirInventario(inv); importar() })
        menu.add(item("Calcular inventario") { abrirInventario(inv); calcular() })
        menu.addSeparator()
        menu.add(item("Borrar inventario") { borrarInventario(inv) })
    }

    private fun item(texto: String, accion: () -> Unit) = JMenuItem(texto).apply {
        addActionListener { accion() }
    }

    // ----- Inventario --------------------------------------------------------

    private fun nuevoInventario() {
        // Draft with an empty project id, forest-stock objective and a 20 m side; it only seeds
        // the dialog and is never stored itself.
        val borrador = SquarePlotInventory(
            projectId = "",
            objective = SquareInventoryObjective.FOREST_STOCK,
            geometry = SquarePlotGeometry.fromSide(20.0),
        )
        // A null return means the dialog was cancelled, so nothing is created.
        val editado = FichaInventarioCuadrado.abrir(componente, borrador,
            confianzaInicial = 0.95,
            titulo = "Nuevo inventario de parcelas cuadradas",
            textoBoton = "Crear inventario") ?: return

        // Creates the stored entry first, then replaces its content with the edited draft while
        // keeping the id assigned by nuevo.
        val inv = InventariosCuadrados.nuevo(editado.inventario.projectId)
        val guardado = InventariosCuadrados.actualizar(inv) {
            editado.inventario.copy(id = it.id)
        }
        // Confidence level is kept apart from the inventory data, so it is saved after the
        // inventory; the dialog starts at 0.95 for new inventories.
        InventariosCuadrados.fijarConfianza(guardado, editado.confianza)
        arbol.refrescar()
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    private fun editarInventario() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        val editado = FichaInventarioCuadrado.abrir(componente, inv,
            confianzaInicial = InventariosCuadrados.confianzaDe(inv),
            titulo = "Datos de ${EtiquetasCuadradas.nombre(inv)}",
            textoBoton = "Guardar") ?: return
        val guardado = InventariosCuadrados.actualizar(inv) { editado.inventario }
        InventariosCuadrados.fijarConfianza(guardado, editado.confianza)
        panelInventario.mostrar(guardado)
        refrescarTodo()
    }

    private fun borrarInventario(inv: SquarePlotInventory) {
        // The prompt counts plots and trees so the user sees how much will be lost.
        val r = JOptionPane.showConfirmDialog(componente,
            "Borrar \"${EtiquetasCuadradas.nombre(inv)}\" con sus ${inv.plots.size} parcela(s) y ${inv.trees.size} arbol(es)?" +
                System.lineSeparator() + "No se puede deshacer.",
            Idiomas.t("Borrar inventario"), JOptionPane.YES_NO_OPTION)
        if (r != JOptionPane.YES_OPTION) return
        // Both panels drop their references before deletion so neither keeps showing the removed
        // inventory.
        panelParcela.olvidar()
        panelInventario.olvidar()
        InventariosCuadrados.borrar(inv)
        arbol.refrescar()
        // After deletion, whatever InventariosCuadrados.actual now holds decides the view; with
        // none left the empty view appears.
        val siguiente = InventariosCuadrados.actual
        if (siguiente != null) {
            abrirInventario(siguiente)
            arbol.elegir(siguiente)
        } else {
            ir(VACIO)
        }
    }

    // ----- Parcelas ----------------------------------------------------------

    /** Numero siguiente y mismo estrato que la ultima parcela. */
    private fun nuevaParcela() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // Picks the highest number, not the last in the list: with plots numbered 1, 4 and 2 the
        // new plot gets 5 and plot 4's stratum. With no plots it gets 1 and an empty stratum.
        val anterior = inv.plots.maxByOrNull { it.number }
        val borrador = SquarePlotRecord(
            number = (anterior?.number ?: 0) + 1,
            stratum = anterior?.stratum.orEmpty(),
        )
        val nueva = FichaParcelaCuadrada.abrir(componente, inv, borrador,
            titulo = "Nueva parcela",
            textoBoton = "Crear parcela",
            desdeLaAnterior = anterior != null) ?: return

        // The plot appended is the one returned by the dialog, and the same record is then opened
        // and selected by its id.
        val guardado = InventariosCuadrados.actualizar(inv) { it.copy(plots = it.plots + nueva) }
        abrirParcela(guardado, nueva)
        arbol.elegirParcela(nueva.id)
    }

    private fun editarParcela() {
        // Reads the target from the plot panel, so this only works after abrirParcela; both checks
        // show the same notice.
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        val editada = FichaParcelaCuadrada.abrir(componente, inv, p,
            titulo = "Datos de la parcela ${p.number}",
            textoBoton = "Guardar") ?: return
        // Replaces the plot whose id matches the edited record, leaving order and other plots
        // untouched.
        val guardado = InventariosCuadrados.actualizar(inv) { i ->
            i.copy(plots = i.plots.map { if (it.id == editada.id) editada else it })
        }
        abrirParcela(guardado, editada)
        refrescarTodo()
    }

    private fun anotarArboles() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        // Passes the plot's expansion factor per hectare and its current trees; a null return
        // means the window was cancelled.
        val nuevos = VentanaArboles.abrir(componente, p.number, p.id,
            inv.geometry.expansionFactorHa, InventariosCuadrados.arbolesDe(inv, p)) ?: return
        // All trees of this plot are replaced by the returned list, so trees removed in the window
        // are removed from the inventory.
        val guardado = InventariosCuadrados.actualizar(inv) { i ->
            i.copy(trees = i.trees.filterNot { it.plotId == p.id } + nuevos)
        }
        // Reopens with the record read before editing; the plot itself did not change, only its
        // trees.
        abrirParcela(guardado, p)
        refrescarTodo()
    }

    private fun duplicarParcela() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        // The copy gets a fresh UUID and the next free number, e.g. 8 when the highest is 7; since
        // trees are linked by plotId, none of the original's trees belong to the copy.
        val copia = p.copy(
            id = UUID.randomUUID().toString(),
            number = (inv.plots.maxOfOrNull { it.number } ?: 0) + 1,
        )
        val guardado = InventariosCuadrados.actualizar(inv) { it.copy(plots = it.plots + copia) }
        abrirParcela(guardado, copia)
        arbol.elegirParcela(copia.id)
    }

    private fun borrarParcela() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        // Counted before confirming so the prompt can state how many trees go with the plot.
        val cuantos = InventariosCuadrados.arbolesDe(inv, p).size
        val r = JOptionPane.showConfirmDialog(componente,
            "Borrar la parcela ${p.number} con sus $cuantos arbol(es)?",
            Idiomas.t("Borrar parcela"), JOptionPane.YES_NO_OPTION)
        if (r != JOptionPane.YES_OPTION) return
        // Removes the plot and every tree whose plotId points to it in one update, so no trees are
        // left pointing at a missing plot.
        val guardado = InventariosCuadrados.actualizar(inv) { i ->
            i.copy(plots = i.plots.filterNot { it.id == p.id },
                trees = i.trees.filterNot { it.plotId == p.id })
        }
        panelParcela.olvidar()
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    // ----- Importar ----------------------------------------------------------

    private fun importar() {
        // Importing only shows this notice; no data is read.
        avisa(
            "La importacion de parcelas cuadradas todavia no esta disponible en el escritorio." +
                System.lineSeparator() + System.lineSeparator() +
                "Mientras tanto, los arboles se pueden pegar desde Excel dentro de la ventana Anotar arboles de cada parcela."
        )
    }

    // ----- Calcular y mostrar ------------------------------------------------

    private fun calcular() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")

        // Each entry in the list is one reason the inventory cannot be calculated; they are shown
        // separated by a blank line and the calculation stops.
        val falta = InventariosCuadrados.faltaParaCalcular(inv)
        if (falta.isNotEmpty()) {
            JOptionPane.showMessageDialog(componente,
                falta.joinToString(System.lineSeparator() + System.lineSeparator()),
                Idiomas.t("Falta algo para poder calcular"), JOptionPane.WARNING_MESSAGE)
            return
        }

        // The results card is shown with a progress note before the worker starts, so the user
        // sees the report area while it runs.
        ir(RESULTADOS)
        resultados.limpiar()
        resultados.nota("Calculando ${EtiquetasCuadradas.nombre(inv)}...")
        val confianza = InventariosCuadrados.confianzaDe(inv)
        // Captures this run's turn; e.g. starting runs 1 and 2 sets the counter to 2, so when run
        // 1 finishes late it returns without touching the report.
        val turno = ++turnoDeCalculo

        object : SwingWorker<SquareInventoryResult?, Unit>() {
            /**
             * Runs off the event thread; inv and confianza were read before starting, so later
             * edits do not affect this run.
             */
            override fun doInBackground(): SquareInventoryResult? = InventariosCuadrados.calcular(inv, confianza)
            override fun done() {
                // Only the most recently started calculation may show its outcome.
                if (turno != turnoDeCalculo) return
                // get() wraps any exception from doInBackground; runCatching turns that into null,
                // so a thrown error and a null result show the same message.
                val r = runCatching { get() }.getOrNull()
                if (r == null) {
                    resultados.limpiar()
                    resultados.aviso(
                        "No se pudo calcular. Revisa que las parcelas tengan arboles con especie y diametro, y que el tamano de parcela sea mayor que cero.",
                        Resultados.Nivel.ERROR
                    )
                    return
                }
                // done runs on the event thread, so these fields and the report are only written
                // from there.
                ultimoResultado = r
                idUltimoInventario = inv.id
                InformeDeParcelas.pintar(resultados, cabeceraDe(inv), r, confianza,
                    AvisosDelInventario.de(inv))
            }
        }.execute()
    }

    /** Cabecera del informe: metadatos del inventario, clases diametricas y
     *  estratos. */
    internal fun cabeceraDe(inv: SquarePlotInventory) = CabeceraInventario(
        nombre = EtiquetasCuadradas.nombre(inv),
        sector = inv.metadata.site,
        municipio = inv.metadata.municipality,
        fecha = inv.metadata.date,
        responsable = inv.metadata.technician,
        anchoClaseCm = inv.diameterClassWidthCm,
        origenClaseCm = inv.diameterClassOriginCm,
        estratos = InventariosCuadrados.estratosDe(inv),
        rotulo = String.format("cuadradas de %.0f m2", inv.geometry.areaM2),
    )

    /**
     * Returns null when nothing was calculated or the calculated inventory no longer exists. The
     * inventory is fetched again by id, so it reflects later edits while the result still reflects
     * the data at calculation time.
     */
    private fun paraDocumento(): Pair<SquarePlotInventory, SquareInventoryResult>? {
        val r = ultimoResultado ?: return null
        val id = idUltimoInventario ?: return null
        val inv = InventariosCuadrados.lista.firstOrNull { it.id == id } ?: return null
        return inv to r
    }

    private fun descargarPdf() {
        // The report feature is gated by Funciones.pedir; when it returns false the download
        // stops.
        if (!Funciones.pedir(Funcion.INFORME, componente)) return
        val (inv, r) = paraDocumento() ?: return avisa("Calcula primero el inventario y despues descarga el informe.")

        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el informe en PDF")
            selectedFile = File(nombreDeArchivo(inv) + ".pdf")
            fileFilter = FileNameExtensionFilter("Documento PDF", "pdf")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        var destino = selector.selectedFile
        // Appends the extension only when missing, checked case-insensitively: "informe.PDF"
        // stays, "informe" becomes "informe.pdf".
        if (!destino.name.lowercase().endsWith(".pdf")) destino = File(destino.absolutePath + ".pdf")
        // Remembers the chosen folder so the next save dialog opens there.
        destino.parentFile?.let(Preferencias::guardarUltimaCarpeta)

        val resultado = runCatching {
            InformeDeParcelasPdf.generar(destino, inv, r, InventariosCuadrados.confianzaDe(inv))
        }
        resultado.onSuccess { ofrecerAbrir(destino, "Informe en PDF", "el lector de PDF") }
        resultado.onFailure {
            // Uses the exception message when present, otherwise a hint about write permission.
            val detalle = it.message.orEmpty().ifBlank { "Comprueba que la carpeta se puede escribir." }
            JOptionPane.showMessageDialog(componente,
                "No se pudo guardar el informe." + System.lineSeparator() + System.lineSeparator() + detalle,
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE)
        }
    }

    private fun descargarExcel() {
        if (!Funciones.pedir(Funcion.HOJA, componente)) return
        // Only the inventory is needed here; the tables are produced by the command below, not
        // from the kept result.
        val (inv, _) = paraDocumento()
            ?: return avisa("Calcula primero el inventario y despues descarga las tablas.")

        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar las tablas en Excel")
            selectedFile = File(nombreDeArchivo(inv) + ".xlsx")
            fileFilter = FileNameExtensionFilter("Libro de Excel", "xlsx")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        var destino = selector.selectedFile
        if (!destino.name.lowercase().endsWith(".xlsx")) destino = File(destino.absolutePath + ".xlsx")
        destino.parentFile?.let(Preferencias::guardarUltimaCarpeta)

        // Delegates the export to the "cuadrada.excel" command, identifying the inventory by its
        // display name rather than its id.
        val salida = Ejecutor.ejecutar("cuadrada.excel", linkedMapOf(
            "inventario" to Valor.Texto(EtiquetasCuadradas.nombre(inv)),
            "destino" to Valor.Texto(destino.absolutePath),
        ))
        if (salida is Resultado.Fallo) {
            JOptionPane.showMessageDialog(componente,
                "No se pudieron guardar las tablas." + System.lineSeparator() + System.lineSeparator() + salida.mensaje,
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE)
            return
        }
        // The open prompt appears only for Resultado.Bien; any other outcome that is not Fallo
        // ends silently.
        if (salida is Resultado.Bien) ofrecerAbrir(destino, "Tablas en Excel", "Excel")
    }

    private fun ofrecerAbrir(destino: File, titulo: String, programa: String) {
        val abrir = JOptionPane.showConfirmDialog(componente,
            "Guardado en:" + System.lineSeparator() + destino.absolutePath + System.lineSeparator() +
                System.lineSeparator() + "Abrirlo ahora?",
            titulo, JOptionPane.YES_NO_OPTION)
        if (abrir == JOptionPane.YES_OPTION) {
            // A failure to launch the default program leaves the saved file in place and only
            // shows a notice naming the program.
            runCatching { Desktop.getDesktop().open(destino) }
                .onFailure { avisa("El archivo se guardo, pero no se pudo abrir $programa.") }
        }
    }

    /**
     * Both downloads name their files through this one helper.
     */
    private fun nombreDeArchivo(inv: SquarePlotInventory): String = nombreDeArchivoCuadrado(inv)

    override fun alMostrar() {
        // Skips the tree when the UI has not been built, as arbol would still be uninitialised.
        if (componente != null) arbol.refrescar()
        estado.refrescar()
    }

    /**
     * Returns Unit, which lets callers write "?: return avisa(...)" inside Unit functions.
     */
    private fun avisa(texto: String) =
        JOptionPane.showMessageDialog(componente, texto)

    private companion object {
        // Card names shared by tarjetas.add and ir.
        const val VACIO = "vacio"
        const val INVENTARIO = "inventario"
        const val PARCELA = "parcela"
        const val RESULTADOS = "resultados"
    }
}
