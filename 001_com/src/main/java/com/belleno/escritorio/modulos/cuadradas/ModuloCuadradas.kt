/*
 * Runs the square-plot inventory module: a split pane with the ArbolCuadradas tree on the left and
 * a CardLayout on the right that shows one of four cards (empty, inventory summary, open plot,
 * results). Clicks, context menus and panel buttons all call the private action methods. These
 * edit through InventariosCuadrados.actualizar, keep the id of the stored entry, then reopen the
 * affected card and repaint. A calculation runs on a SwingWorker, and only the latest one may
 * paint. Its result, inventory id and confidence are kept together for the PDF and Excel
 * downloads. componente() must run first, because it assigns the lateinit tree and panels that
 * every other action uses.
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
import com.belleno.escritorio.modulos.captura.ImportarParcelas
import com.belleno.escritorio.modulos.captura.InformeDeParcelas
import com.belleno.escritorio.modulos.captura.VentanaArboles
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.BorradoEnLote
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.SeleccionEnLote
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquarePlotGeometry
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord

import java.awt.BorderLayout
import java.awt.CardLayout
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
 * Inventarios por parcelas cuadradas. A la izquierda, el árbol con los inventarios y sus
 * parcelas; a la derecha, unas tarjetas con la vista vacía, el resumen del inventario, la
 * parcela abierta y los resultados del cálculo, que se pueden descargar en PDF o en Excel.
 */
class ModuloCuadradas(private val estado: BarraEstado) : Modulo {

    /**
     * The module's identity and texts for the Modulo interface; grupo places it among the project
     * modules.
     */
    override val id = "cuadradas"
    override val titulo = "Parcelas cuadradas"
    override val descripcion =
        "Inventario por parcelas cuadradas de tamaño fijo: árbol por árbol, con diversidad, IVI y muestreo estratificado."
    override val grupo = Modulo.Grupo.PROYECTO

    /**
     * Holds the four cards under the keys in the companion object; ir() switches between them.
     */
    private val tarjetas = JPanel(CardLayout())
    /**
     * One results view is shared by every calculation, so calcular clears it before each run.
     */
    private val resultados = Resultados()
    /**
     * Cached root built once by componente(); it is also the parent of every dialog, and stays
     * null until the module is first built.
     */
    private var componente: JComponent? = null

    // El último cálculo y el inventario al que pertenece, para descargar el informe y las
    // tablas.
    private var ultimoResultado: SquareInventoryResult? = null
    /**
     * Only the id is kept, so paraDocumento can look up the inventory's current entry in the list;
     * if that inventory has been deleted, both downloads refuse.
     */
    private var idUltimoInventario: String? = null
    /** El nivel de confianza con el que se hizo el último cálculo. */
    private var confianzaDelUltimo: Double? = null
    /** El último cálculo lanzado; solo ese pinta sus resultados. */
    private var calculoEnCurso: SwingWorker<*, *>? = null

    /**
     * Assigned only inside componente(); any action that runs before it would throw
     * UninitializedPropertyAccessException, which is why alMostrar checks componente first.
     */
    private lateinit var arbol: ArbolCuadradas
    private lateinit var panelInventario: PanelInventarioCuadrado
    private lateinit var panelParcela: PanelParcelaCuadrada

    private companion object {
        /**
         * Card keys; the strings passed to tarjetas.add and to ir() must match exactly, or
         * CardLayout shows nothing new.
         */
        const val VACIO = "vacio"
        const val INVENTARIO = "inventario"
        const val PARCELA = "parcela"
        const val RESULTADOS = "resultados"
    }

    override fun componente(): JComponent {
        // Later calls return the same root, so listeners and cards are never built twice.
        if (componente != null) return componente!!
        // Si la lista llega sin cargar, se carga aquí.
        if (InventariosCuadrados.lista.isEmpty()) InventariosCuadrados.cargar()

        // The tree reports a chosen inventory, a chosen plot, or a right-click with the inventory
        // and plot under the pointer, either of which may be null.
        arbol = ArbolCuadradas(
            alElegirInventario = { abrirInventario(it) },
            alElegirParcela = { inv, p -> abrirParcela(inv, p) },
            alPedirMenu = { menu, inv, p -> llenarMenu(menu, inv, p) },
        )

        val nuevo = Boton("Nuevo inventario")
        nuevo.toolTipText = Idiomas.t("Crea un inventario de parcelas cuadradas")
        nuevo.addActionListener { nuevoInventario() }
        // The same creation action is offered on the empty card, so both buttons behave alike.
        arbol.anadirAccion(nuevo)

        // La selección en lote va al lado de Nuevo inventario.
        val lote = SeleccionEnLote(
            { arbol.elegidos().size },
            { arbol.cuantosSeVen() },
            { arbol.elegirTodos() },
            { borrarVarios(arbol.elegidos()) },
        )
        // The lambdas given to SeleccionEnLote query the tree each time they are called: chosen
        // count, visible count, select all, and delete the chosen ones.
        arbol.anadirAccion(lote)
        // Keeps the batch control's counts in step with every selection change in the tree.
        arbol.alCambiarSeleccion { lote.actualizar() }

        // These actions work on abierto(), the current inventory, not on whatever the tree shows
        // as selected.
        panelInventario = PanelInventarioCuadrado(
            alEditar = { editarInventario() },
            alNuevaParcela = { nuevaParcela() },
            alImportar = { importar() },
            alCalcular = { calcular() },
        )
        // These actions read the inventory and plot that panelParcela itself holds, which is why
        // callers open the plot first.
        panelParcela = PanelParcelaCuadrada(
            alEditar = { editarParcela() },
            alAnotarArboles = { anotarArboles() },
            alDuplicar = { duplicarParcela() },
            alBorrar = { borrarParcela() },
        )

        tarjetas.add(vistaVacia(), VACIO)
        tarjetas.add(panelInventario, INVENTARIO)
        tarjetas.add(panelParcela, PARCELA)
        tarjetas.add(vistaResultados(), RESULTADOS)

        val division = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, arbol, tarjetas).apply {
            // Starts the tree 252 pixels wide; with resizeWeight 0 the tree keeps its width and
            // all extra space goes to the cards.
            dividerLocation = 252
            resizeWeight = 0.0
            isContinuousLayout = true
            border = null
            dividerSize = 6
        }

        val raiz = JPanel(BorderLayout())
        raiz.add(division, BorderLayout.CENTER)

        // Cached before the tree is filled and selected, so anything those calls set off finds the
        // module already built and dialogs have a parent.
        componente = raiz
        arbol.refrescar()
        val actual = InventariosCuadrados.actual
        // Reselects the inventory that was current, if there is one; otherwise the empty card is
        // shown.
        if (actual != null) arbol.elegir(actual) else ir(VACIO)
        return raiz
    }

    /** La vista de inicio, cuando todavía no hay ningún inventario. */
    private fun vistaVacia(): JPanel = JPanel().apply {
        // Stacks the title, text and button vertically on the theme background, with a larger top
        // margin.
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = Tema.FONDO
        border = Tema.margen(80, 60, 60, 60)

        val t = Tema.titulo("Todavía no hay ningún inventario de parcelas cuadradas", 17f)
        // BoxLayout aligns children by alignmentX; every child is set to LEFT_ALIGNMENT so they
        // line up on the same edge.
        t.alignmentX = JComponent.LEFT_ALIGNMENT

        // The HTML text uses explicit line breaks, so its width is fixed by those breaks rather
        // than by the panel.
        val s = Etiqueta(
            "<html>Parcelas cuadradas de tamaño fijo, todas iguales, en las que se mide árbol por árbol:<br>" +
                "especie, diámetro y altura. De ahí salen el volumen, la diversidad, el índice de valor de<br>" +
                "importancia y la distribución por clase diamétrica.<br><br>" +
                "Si el rodal tiene estratos, cada uno se calcula por separado y después se ponderan por<br>" +
                "su superficie.<br><br>" +
                "Crea uno y aparecerá aquí a la izquierda.</html>"
        )
        s.font = Tema.fuente(13f)
        s.foreground = Tema.TINTA_SUAVE
        s.alignmentX = JComponent.LEFT_ALIGNMENT

        val boton = Boton("Nuevo inventario")
        boton.alignmentX = JComponent.LEFT_ALIGNMENT
        // Same action as the tree's Nuevo inventario button.
        boton.addActionListener { nuevoInventario() }

        add(t)
        add(Box.createVerticalStrut(10))
        add(s)
        add(Box.createVerticalStrut(20))
        add(boton)
        // Glue takes the leftover height, so the content stays at the top.
        add(Box.createVerticalGlue())
    }

    /** Los resultados con su barra de botones arriba. */
    private fun vistaResultados(): JPanel {
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
            // Does nothing if no inventory is current.
            add(boton("Volver al inventario", "Cierra el informe y vuelve al resumen") {
                abierto()?.let { abrirInventario(it) }
            })
            // Starts a new worker; any calculation still running stops counting, because done()
            // checks calculoEnCurso.
            add(boton("Recalcular", "Vuelve a calcular con los datos de ahora") { calcular() })
            add(boton("Descargar PDF", "Guarda el informe completo en un documento con formato APA") {
                descargarPdf()
            })
            add(boton("Descargar Excel", "Todas las tablas del resultado, cada una en su hoja, con los números como números") {
                descargarExcel()
            })
        }
        // The button bar sits above the shared results view.
        return JPanel(BorderLayout()).apply {
            add(barra, BorderLayout.NORTH)
            add(resultados, BorderLayout.CENTER)
        }
    }

    /**
     * tarjetas is created with a CardLayout, so the cast holds.
     */
    private fun ir(vista: String) = (tarjetas.layout as CardLayout).show(tarjetas, vista)

    /** El inventario que se está mirando, o nada. */
    private fun abierto(): SquarePlotInventory? = InventariosCuadrados.actual

    /**
     * Makes the inventory current before painting, so later abierto() calls and panel actions
     * refer to it.
     */
    private fun abrirInventario(inv: SquarePlotInventory) {
        InventariosCuadrados.abrir(inv)
        // The plot panel is told to olvidar before the summary is shown; refrescarTodo repaints
        // that panel only while parcelaAbierta() is not null.
        panelParcela.olvidar()
        panelInventario.mostrar(inv)
        ir(INVENTARIO)
    }

    /**
     * The inventory becomes current too, so a later Volver al inventario returns to the inventory
     * that owns this plot.
     */
    private fun abrirParcela(inv: SquarePlotInventory, p: SquarePlotRecord) {
        InventariosCuadrados.abrir(inv)
        panelParcela.mostrar(inv, p)
        ir(PARCELA)
    }

    /** Al cambiar algo, se pinta la izquierda de nuevo y el panel donde se mira. */
    private fun refrescarTodo() {
        // Repaints the tree, the status bar and the summary, and repaints the plot panel only
        // while it holds a plot.
        arbol.refrescar()
        estado.refrescar()
        panelInventario.refrescar()
        if (panelParcela.parcelaAbierta() != null) panelParcela.refrescar()
    }

    // ----------------------------------------------------------------- menú derecho

    private fun llenarMenu(menu: JPopupMenu, inv: SquarePlotInventory?, p: SquarePlotRecord?) {
        // A plot with its inventory gives the plot menu, an inventory alone gives the inventory
        // menu, and anything else, including a plot without an inventory, gives the empty-space
        // menu.
        when {
            inv != null && p != null -> {
                // Each later entry opens the plot first, because the actions read panelParcela's
                // open plot; without that they would act on a different plot or show the notice.
                menu.add(item("Abrir parcela") { abrirParcela(inv, p) })
                menu.add(item("Anotar árboles") { abrirParcela(inv, p); anotarArboles() })
                menu.add(item("Datos de la parcela") { abrirParcela(inv, p); editarParcela() })
                menu.add(item("Duplicar parcela") { abrirParcela(inv, p); duplicarParcela() })
                menu.addSeparator()
                menu.add(item("Borrar parcela") { abrirParcela(inv, p); borrarParcela() })
            }
            inv != null -> {
                // Entries open the inventory first, so the actions that read abierto() act on the
                // inventory that was clicked.
                menu.add(item("Abrir inventario") { abrirInventario(inv) })
                menu.add(item("Datos del inventario") { abrirInventario(inv); editarInventario() })
                menu.add(item("Nueva parcela") { abrirInventario(inv); nuevaParcela() })
                menu.add(item("Importar parcelas") { abrirInventario(inv); importar() })
                menu.add(item("Calcular inventario") { abrirInventario(inv); calcular() })
                menu.addSeparator()
                menu.add(item("Borrar inventario") { borrarInventario(inv) })
                val elegidos = arbol.elegidos()
                // The batch delete item appears only when BorradoEnLote.hayLote accepts the number
                // of chosen inventories.
                if (BorradoEnLote.hayLote(elegidos.size)) {
                    menu.add(item(BorradoEnLote.rotulo(elegidos.size)) { borrarVarios(elegidos) })
                }
                val todos = InventariosCuadrados.lista.toList()
                // Delete-all appears only with two or more inventories; with one, Borrar
                // inventario already covers it.
                if (todos.size > 1) {
                    menu.add(item(BorradoEnLote.rotuloTodos(todos.size)) { borrarVarios(todos) })
                }
            }
            else -> {
                menu.add(item("Nuevo inventario") { nuevoInventario() })
                val todos = InventariosCuadrados.lista.toList()
                // On empty space, delete-all appears as soon as there is at least one inventory.
                if (todos.isNotEmpty()) {
                    menu.addSeparator()
                    menu.add(item(BorradoEnLote.rotuloTodos(todos.size)) { borrarVarios(todos) })
                }
            }
        }
    }

    /**
     * Builds a menu entry that runs the given action when it is chosen.
     */
    private fun item(texto: String, accion: () -> Unit) =
        JMenuItem(texto).apply { addActionListener { accion() } }

    // ----------------------------------------------------------------- inventario

    /** Crea un inventario en blanco y abre su formulario. */
    private fun nuevoInventario() {
        // Draft defaults: empty projectId, a 20 m side and the forest-stock objective; the form
        // edits all of them.
        val borrador = SquarePlotInventory(
            projectId = "",
            geometry = SquarePlotGeometry.fromSide(20.0),
            objective = SquareInventoryObjective.FOREST_STOCK,
        )
        // The form starts at 95% confidence; a null result means cancelled, and nothing is
        // created.
        val editado = FichaInventarioCuadrado.abrir(
            componente, borrador, confianza = 0.95,
            titulo = "Nuevo inventario de parcelas cuadradas", aceptar = "Crear inventario",
        ) ?: return
        // nuevo creates the stored entry, and actualizar then replaces its content with the edited
        // draft while keeping the id that nuevo assigned, so the list entry keeps its identity.
        val inv = InventariosCuadrados.nuevo(editado.inventario.projectId)
        val guardado = InventariosCuadrados.actualizar(inv) { editado.inventario.copy(id = it.id) }
        // Confidence is not a field of the edited inventory, so it is saved with its own call,
        // keyed by the saved copy.
        InventariosCuadrados.fijarConfianza(guardado, editado.confianza)
        // The tree is refreshed before selecting, so the new node already exists when it is
        // chosen.
        arbol.refrescar()
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    private fun editarInventario() {
        // avisa returns Unit, so "return avisa(...)" shows the notice and ends the method.
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        val editado = FichaInventarioCuadrado.abrir(
            componente, inv, confianza = InventariosCuadrados.confianzaDe(inv),
            titulo = "Datos de ${EtiquetasCuadradas.nombre(inv)}", aceptar = "Guardar",
        ) ?: return
        // Keeps the stored id, as in creation, so the edited copy replaces the existing entry.
        val guardado = InventariosCuadrados.actualizar(inv) { editado.inventario.copy(id = it.id) }
        InventariosCuadrados.fijarConfianza(guardado, editado.confianza)
        // Shows the saved copy rather than the form's copy, then repaints everything else.
        panelInventario.mostrar(guardado)
        refrescarTodo()
    }

    /** Borra varios inventarios después de confirmarlo, con una copia previa. Se usa tanto
     *  desde el menú derecho como desde el botón del lote. */
    private fun borrarVarios(cuales: List<SquarePlotInventory>) {
        // An empty list does nothing, not even a confirmation.
        if (cuales.isEmpty()) return
        val nombres = cuales.map { EtiquetasCuadradas.nombre(it) }
        if (!BorradoEnLote.confirmar(componente, nombres)) return
        // Both panels are told to olvidar before anything is deleted.
        panelParcela.olvidar()
        panelInventario.olvidar()
        // BorradoEnLote receives the count, the ALMACEN file handling, the deletion and the
        // follow-up step to run afterwards.
        BorradoEnLote.conRespaldo(componente, cuales.size, ALMACEN, {
            cuales.forEach { InventariosCuadrados.borrar(it) }
        }, {
            arbol.refrescar()
            // Afterwards, opens and selects whichever inventory is current; if none is, the empty
            // card is shown.
            InventariosCuadrados.actual?.let { abrirInventario(it); arbol.elegir(it) } ?: ir(VACIO)
        })
    }

    /** Cómo se hace la copia de este módulo. */
    private val ALMACEN = BorradoEnLote.Almacen(
        archivo = { File(InventariosCuadrados.rutaDelArchivo()) },
        guardar = { InventariosCuadrados.guardar() },
        cargar = { InventariosCuadrados.cargar() },
    )

    private fun borrarInventario(inv: SquarePlotInventory) {
        // The confirmation states how many plots and trees will go with the inventory.
        val ok = JOptionPane.showConfirmDialog(
            componente,
            "Borrar \"${EtiquetasCuadradas.nombre(inv)}\" con sus ${inv.plots.size} parcela(s) y ${inv.trees.size} arbol(es)?"
                + "${System.lineSeparator()}Antes de borrar se guarda una copia.",
            Idiomas.t("Borrar inventario"), JOptionPane.YES_NO_OPTION,
        )
        // Any answer other than Yes, including closing the dialog, cancels the delete.
        if (ok != JOptionPane.YES_OPTION) return
        panelParcela.olvidar()
        panelInventario.olvidar()
        // Same path as a batch delete, with a count of one.
        BorradoEnLote.conRespaldo(componente, 1, ALMACEN, { InventariosCuadrados.borrar(inv) }, {
            arbol.refrescar()
            InventariosCuadrados.actual?.let { abrirInventario(it); arbol.elegir(it) } ?: ir(VACIO)
        })
    }

    // ----------------------------------------------------------------- parcela

    /**
     * Una parcela nueva. Se propone el siguiente número y, si ya había alguna, el estrato de
     * la de número más alto.
     */
    private fun nuevaParcela() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // Example: with plots numbered 1, 2 and 5 the draft gets 6 and plot 5's stratum; with no
        // plots it gets 1 and an empty stratum.
        val anterior = inv.plots.maxByOrNull { it.number }
        val borrador = SquarePlotRecord(
            number = (anterior?.number ?: 0) + 1,
            stratum = anterior?.stratum ?: "",
        )
        // heredado tells the form whether the values came from an existing plot; null means
        // cancelled.
        val nueva = FichaParcelaCuadrada.abrir(
            componente, inv, borrador,
            titulo = "Nueva parcela", aceptar = "Crear parcela",
            heredado = anterior != null,
        ) ?: return
        // Appends the new plot, then opens it inside the saved inventory so the panel holds the
        // current version.
        val guardado = InventariosCuadrados.actualizar(inv) { it.copy(plots = it.plots + nueva) }
        abrirParcela(guardado, nueva)
        // Selects the new plot in the tree by id.
        arbol.elegirParcela(nueva.id)
    }

    private fun editarParcela() {
        // Reads from the plot panel, not from abierto(), so the menu entries open the plot before
        // calling this.
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        val editada = FichaParcelaCuadrada.abrir(
            componente, inv, p,
            titulo = "Datos de la parcela ${p.number}", aceptar = "Guardar",
        ) ?: return
        // Replaces only the plot with the same id; every other plot keeps its place and content.
        val guardado = InventariosCuadrados.actualizar(inv) {
            it.copy(plots = it.plots.map { q -> if (q.id == editada.id) editada else q })
        }
        abrirParcela(guardado, editada)
        refrescarTodo()
    }

    private fun anotarArboles() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        // The tree window gets the plot number, id, expansion factor per hectare and current
        // trees; null means cancelled.
        val nuevos = VentanaArboles.abrir(
            componente, p.number, p.id, inv.geometry.expansionFactorHa,
            InventariosCuadrados.arbolesDe(inv, p),
        ) ?: return
        val guardado = InventariosCuadrados.actualizar(inv) {
            // Swaps the plot's trees wholesale. Example: 40 trees, 12 of them in this plot, and
            // the window returns 15, leaving 43.
            it.copy(trees = it.trees.filter { t -> t.plotId != p.id } + nuevos)
        }
        // The plot record itself is unchanged, only its trees, so the original record is reopened.
        abrirParcela(guardado, p)
        refrescarTodo()
    }

    private fun duplicarParcela() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        // The copy gets a new random id and the next free number; its trees are not copied,
        // because trees live in inv.trees keyed by plotId.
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
        // Counted only so the confirmation can say how many trees go with the plot.
        val cuantos = InventariosCuadrados.arbolesDe(inv, p).size
        val ok = JOptionPane.showConfirmDialog(
            componente,
            "Borrar la parcela ${p.number} con sus $cuantos arbol(es)?",
            Idiomas.t("Borrar parcela"), JOptionPane.YES_NO_OPTION,
        )
        if (ok != JOptionPane.YES_OPTION) return
        // Plot and trees are removed in the same update, so no remaining tree keeps the deleted
        // plot's id.
        val guardado = InventariosCuadrados.actualizar(inv) {
            it.copy(
                plots = it.plots.filter { q -> q.id != p.id },
                trees = it.trees.filter { t -> t.plotId != p.id },
            )
        }
        // The plot panel is told to olvidar, then the view returns to the inventory with the plot
        // gone.
        panelParcela.olvidar()
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    // ----------------------------------------------------------------- importar

    private fun importar() {
        // The open inventory, possibly null, is passed to the import; null back means nothing was
        // imported.
        val hecho = ImportarParcelas.cuadradas(componente, abierto()) ?: return
        // Opens the inventory that buscar finds for the import result; otherwise reopens the
        // current one, if any.
        InventariosCuadrados.buscar(hecho.inventario)?.let { abierto ->
            abrirInventario(abierto)
        } ?: abierto()?.let { abrirInventario(it) }
        refrescarTodo()
        // The summary text comes from ImportarParcelas.mensaje.
        JOptionPane.showMessageDialog(
            componente, ImportarParcelas.mensaje(hecho),
            Idiomas.t("Importar parcelas"), JOptionPane.INFORMATION_MESSAGE,
        )
    }

    // ----------------------------------------------------------------- calcular

    private fun calcular() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")

        // Each problem is a separate entry; they are shown together, separated by blank lines, and
        // the calculation does not start.
        val falta = InventariosCuadrados.faltaParaCalcular(inv)
        if (falta.isNotEmpty()) {
            JOptionPane.showMessageDialog(
                componente,
                falta.joinToString(System.lineSeparator() + System.lineSeparator()),
                Idiomas.t("Falta algo para poder calcular"),
                JOptionPane.WARNING_MESSAGE,
            )
            return
        }

        // The results card is shown and cleared before the worker starts, so the Calculando note
        // is visible during the run.
        ir(RESULTADOS)
        resultados.limpiar()
        resultados.nota("Calculando ${EtiquetasCuadradas.nombre(inv)}")

        // Read once and captured, so the worker, the painting and the stored confidence all use
        // the same value.
        val confianza = InventariosCuadrados.confianzaDe(inv)

        // doInBackground runs off the Swing thread and done() runs on it, so only done() touches
        // the views and fields.
        object : SwingWorker<SquareInventoryResult, Unit>() {
            override fun doInBackground(): SquareInventoryResult? =
                InventariosCuadrados.calcular(inv, confianza)

            override fun done() {
                // A worker started earlier is no longer calculoEnCurso once Recalcular has run
                // again, so its result is dropped instead of overwriting the newer one.
                if (calculoEnCurso !== this) return
                // get() throws if the calculation threw; runCatching turns that into null, handled
                // like a null result.
                val r = runCatching { get() }.getOrNull()
                if (r == null) {
                    resultados.limpiar()
                    resultados.aviso(
                        "No se pudo calcular. Revisa que las parcelas tengan árboles con especie y " +
                            "diámetro, y que el tamaño de parcela sea mayor que cero.",
                        Resultados.Nivel.ERROR,
                    )
                    return
                }
                // The three fields are set together only on success, so a failed run keeps the
                // previous result available for download.
                ultimoResultado = r
                idUltimoInventario = inv.id
                confianzaDelUltimo = confianza
                // The report header comes from the inventory as it was when the calculation
                // started.
                InformeDeParcelas.pintar(
                    resultados, cabeceraDe(inv), r, confianza,
                    AvisosDelInventario.de(inv),
                )
            }
        }.also { calculoEnCurso = it }.execute()
    }

    /** Los datos de la cabecera del informe. */
    private fun cabeceraDe(inv: SquarePlotInventory) = CabeceraInventario(
        nombre = EtiquetasCuadradas.nombre(inv),
        sitio = inv.metadata.site,
        municipio = inv.metadata.municipality,
        fecha = inv.metadata.date,
        tecnico = inv.metadata.technician,
        amplitudClaseCm = inv.diameterClassWidthCm,
        origenClaseCm = inv.diameterClassOriginCm,
        estratos = InventariosCuadrados.estratosDe(inv),
        descripcionDeLaParcela = "cuadradas de ${"%.0f".format(inv.geometry.areaM2)} m2",
    )

    // ----------------------------------------------------------------- documentos

    /** El último resultado con su inventario, si ese inventario sigue en la lista. */
    private fun paraDocumento(): Pair<SquarePlotInventory, SquareInventoryResult>? {
        // All three checks must pass: a result exists, its inventory id is known, and that
        // inventory is still in the list.
        val r = ultimoResultado ?: return null
        val id = idUltimoInventario ?: return null
        val inv = InventariosCuadrados.lista.firstOrNull { it.id == id } ?: return null
        // Returns the inventory's current entry with the stored result, which may predate later
        // edits.
        return inv to r
    }

    private fun descargarPdf() {
        // When Funciones.pedir refuses Funcion.INFORME, the method stops.
        if (!Funciones.pedir(Funcion.INFORME, componente)) return
        val (inv, r) = paraDocumento() ?: return avisa(
            "Calcula primero el inventario y después descarga el informe."
        )

        val chooser = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el informe en PDF")
            // Proposes the default name and the last folder used.
            selectedFile = File(nombreDeArchivo(inv) + ".pdf")
            fileFilter = FileNameExtensionFilter("Documento PDF", "pdf")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (chooser.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        // Adds .pdf only when missing, ignoring case: "informe.PDF" is kept, while "informe"
        // becomes "informe.pdf".
        val destino = chooser.selectedFile.let {
            if (it.name.lowercase().endsWith(".pdf")) it else File(it.absolutePath + ".pdf")
        }
        // Remembers the folder for the next save dialog.
        destino.parentFile?.let { Preferencias.guardarUltimaCarpeta(it) }

        runCatching {
            // Uses the confidence of the stored calculation, falling back to the inventory's
            // current one.
            InformeDeParcelasPdf.generar(destino, inv, r, confianzaDelUltimo ?: InventariosCuadrados.confianzaDe(inv))
        }.onSuccess {
            ofrecerAbrir(destino, "Informe en PDF", "el lector de PDF")
        }.onFailure { fallo ->
            JOptionPane.showMessageDialog(
                componente,
                "No se pudo guardar el informe.${System.lineSeparator()}${System.lineSeparator()}" +
                    (fallo.message?.ifBlank { "Comprueba que la carpeta se puede escribir." }
                        ?: "Comprueba que la carpeta se puede escribir."),
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE,
            )
        }
    }

    private fun descargarExcel() {
        // When Funciones.pedir refuses Funcion.HOJA, the method stops.
        if (!Funciones.pedir(Funcion.HOJA, componente)) return
        // Only the inventory is used here; the stored result just proves a calculation was done.
        val (inv, _) = paraDocumento() ?: return avisa(
            "Calcula primero el inventario y después descarga las tablas."
        )

        val chooser = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar las tablas en Excel")
            selectedFile = File(nombreDeArchivo(inv) + ".xlsx")
            fileFilter = FileNameExtensionFilter("Libro de Excel", "xlsx")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (chooser.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val destino = chooser.selectedFile.let {
            // Same extension rule as the PDF, with .xlsx.
            if (it.name.lowercase().endsWith(".xlsx")) it else File(it.absolutePath + ".xlsx")
        }
        destino.parentFile?.let { Preferencias.guardarUltimaCarpeta(it) }

        // The export runs through Ejecutor, identifying the inventory by its display name and
        // passing the absolute destination path.
        val salida = Ejecutor.ejecutar(
            "cuadrada.excel",
            linkedMapOf(
                "inventario" to Valor.Texto(EtiquetasCuadradas.nombre(inv)),
                "destino" to Valor.Texto(destino.absolutePath),
            ),
        )
        // Fallo shows its message, Bien offers to open the file, and any other outcome does
        // nothing.
        if (salida is Resultado.Fallo) JOptionPane.showMessageDialog(
            componente,
            "No se pudieron guardar las tablas.${System.lineSeparator()}${System.lineSeparator()}" +
                salida.mensaje,
            Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE,
        )
        else if (salida is Resultado.Bien) ofrecerAbrir(destino, "Tablas en Excel", "Excel")
    }

    private fun ofrecerAbrir(destino: File, titulo: String, programa: String) {
        // Asks whether to open the saved file, showing its full path.
        val abrir = JOptionPane.showConfirmDialog(
            componente,
            "Guardado en:${System.lineSeparator()}${destino.absolutePath}" +
                "${System.lineSeparator()}${System.lineSeparator()}Abrirlo ahora?",
            titulo, JOptionPane.YES_NO_OPTION,
        )
        if (abrir != JOptionPane.YES_OPTION) return
        // Desktop.getDesktop throws where the desktop API is unsupported; that case gets the same
        // notice as a failed open.
        runCatching { Desktop.getDesktop().open(destino) }
            .onFailure { avisa("El archivo se guardó, pero no se pudo abrir $programa.") }
    }

    /** El nombre por defecto del archivo. */
    private fun nombreDeArchivo(inv: SquarePlotInventory): String =
        nombreDeArchivoCuadrado(inv)

    // ----------------------------------------------------------------- al llegar

    /** Al volver al módulo se repinta la izquierda, si ya existe, y la barra de estado. */
    override fun alMostrar() {
        // arbol exists only after componente() has run, hence the check.
        if (componente != null) arbol.refrescar()
        estado.refrescar()
    }

    /**
     * Messages are parented to the module's root, or to no component while it has not been built.
     */
    private fun avisa(texto: String) =
        JOptionPane.showMessageDialog(componente, texto)
}
