/*
 * Builds the screen for circular multi-species plot inventories. A tree of inventories and plots
 * sits on the left, and on the right a card panel switches between an empty view, an inventory
 * summary, a plot detail and the calculation results. All data lives in the InventariosCirculares
 * store. Each change goes through InventariosCirculares.actualizar with a copied inventory, and
 * the saved version it returns is the one reopened afterwards. The UI is built once, on the first
 * componente() call, and the lateinit panels exist only from then on. The PDF and Excel exports
 * read the last calculation from ultimoResultado, idUltimoInventario and confianzaDelUltimo, so
 * nothing can be exported until those are filled.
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
import com.belleno.escritorio.modulos.captura.ImportarParcelas
import com.belleno.escritorio.modulos.captura.VentanaArboles
import com.belleno.escritorio.proyecto.InventariosCirculares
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
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord
import com.talbetec.data.circularmulti.CircularPlotGeometry
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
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
 * Parcelas circulares multiespecie: se mide árbol por árbol y de cada parcela
 * se guarda su centro como coordenada.
 */
class ModuloCirculares(private val estado: BarraEstado) : Modulo {

    override val id: String = "circulares"
    override val titulo: String = "Parcelas circulares"
    override val descripcion: String =
        "Inventario por parcelas circulares multiespecie: árbol por árbol, con el centro georreferenciado, diversidad, IVI y muestreo estratificado."
    override val grupo: Modulo.Grupo = Modulo.Grupo.PROYECTO

    /**
     * Holds the four right-hand views, keyed by the names in the companion object; ir() switches
     * between them.
     */
    private val tarjetas = JPanel(CardLayout())
    /**
     * Internal rather than private, so other code in this module, such as the calculation worker
     * that receives this module, can reach the results view.
     */
    internal val resultados = Resultados()

    /**
     * Cached root built by componente(). While it is null the lateinit panels below are not yet
     * assigned, which is why alMostrar checks it first.
     */
    private var componente: JComponent? = null

    private lateinit var arbol: ArbolCirculares
    private lateinit var panelInventario: PanelInventarioCircular
    private lateinit var panelParcela: PanelParcelaCircular

    /** El último cálculo hecho: de él salen el PDF y el Excel. */
    internal var ultimoResultado: SquareInventoryResult? = null
    /**
     * The id of the inventory that ultimoResultado belongs to. paraDocumento looks the inventory
     * up again by this id and pairs the two only if it still exists.
     */
    internal var idUltimoInventario: String? = null
    /** El nivel de confianza con el que se hizo el último cálculo. */
    internal var confianzaDelUltimo: Double? = null
    /** El último cálculo lanzado; solo ese pinta sus resultados. */
    internal var calculoEnCurso: SwingWorker<*, *>? = null

    /**
     * Card names used both when adding the views to tarjetas and when showing one with ir().
     */
    private companion object {
        const val VACIO = "vacio"
        const val INVENTARIO = "inventario"
        const val PARCELA = "parcela"
        const val RESULTADOS = "resultados"
    }

    /**
     * Gives BorradoEnLote the store's file path, loader and saver, so the batch and single
     * deletions below can work on the InventariosCirculares file.
     */
    private val ALMACEN = BorradoEnLote.Almacen(
        archivo = { File(InventariosCirculares.rutaDelArchivo()) },
        cargar = { InventariosCirculares.cargar() },
        guardar = { InventariosCirculares.guardar() },
    )

    override fun componente(): JComponent {
        // Returns the cached root on every later call, so the panels and the tree are created only
        // once.
        componente?.let { return it }
        // Loads the store from disk only when it holds no inventories yet, so data already in
        // memory is not reloaded over.
        if (InventariosCirculares.lista.isEmpty()) InventariosCirculares.cargar()

        // The tree only reports choices and menu requests; the callbacks route them to the
        // navigation and menu methods of this module.
        arbol = ArbolCirculares(
            alElegirInventario = { abrirInventario(it) },
            alElegirParcela = { inv, p -> abrirParcela(inv, p) },
            alPedirMenu = { menu, sel, parcela -> llenarMenu(menu, sel, parcela) },
        )
        val circulares = arbol
        circulares.anadirAccion(Boton("Nuevo inventario").apply {
            toolTipText = Idiomas.t("Crea un inventario de parcelas circulares multiespecie")
            addActionListener { nuevoInventario() }
        })
        // Borrado en lote (ver SeleccionEnLote).
        val lote = SeleccionEnLote(
            elegidos = { arbol.elegidos().size },
            visibles = { arbol.cuantosSeVen() },
            elegirTodos = { arbol.elegirTodos() },
            eliminar = { borrarVarios(arbol.elegidos()) },
        )
        circulares.anadirAccion(lote)
        // Keeps the batch control's counts in step with every selection change in the tree.
        circulares.alCambiarSeleccion { lote.actualizar() }

        panelInventario = PanelInventarioCircular(
            alEditar = { editarInventario() },
            alNuevaParcela = { nuevaParcela() },
            alImportar = { importar() },
            alCalcular = { calcular() },
        )
        panelParcela = PanelParcelaCircular(
            alEditar = { editarParcela() },
            alAnotarArboles = { anotarArboles() },
            alDuplicar = { duplicarParcela() },
            alBorrar = { borrarParcela() },
        )

        tarjetas.add(vistaVacia(), VACIO)
        tarjetas.add(panelInventario, INVENTARIO)
        tarjetas.add(panelParcela, PARCELA)
        tarjetas.add(vistaResultados(), RESULTADOS)

        val repartir = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, circulares, tarjetas).apply {
            // The divider starts 252 pixels from the left, and a resizeWeight of 0 gives all extra
            // width to the card panel when the window grows.
            dividerLocation = 252
            resizeWeight = 0.0
            isContinuousLayout = true
            border = null
            dividerSize = 6
        }

        val raiz = JPanel(BorderLayout()).apply { add(repartir, BorderLayout.CENTER) }
        componente = raiz

        // Fills the tree before choosing an item, so the current inventory can be found in it;
        // with no current inventory the empty view is shown.
        arbol.refrescar()
        InventariosCirculares.actual?.let { arbol.elegir(it) } ?: ir(VACIO)

        return raiz
    }

    // --- Vistas de la derecha ---

    private fun vistaVacia(): JPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = Tema.FONDO
        border = Tema.margen(80, 60, 60, 60)

        val t = Tema.titulo("Todavía no hay ningún inventario de parcelas circulares", 17f)
        t.alignmentX = Component.LEFT_ALIGNMENT

        val s = Etiqueta(
            "<html>Parcelas circulares del mismo radio, replanteadas con la cinta desde un centro<br>" +
                "estaqueado, en las que se mide árbol por árbol: especie, diámetro y altura.<br><br>" +
                "Es el diseño habitual en bosque natural latifoliado, donde hay muchas especies:<br>" +
                "de aquí salen la diversidad, el índice de valor de importancia y la distribución<br>" +
                "por clase diamétrica.<br><br>" +
                "De cada parcela se guarda su CENTRO como coordenada, en geográfica y en UTM, para<br>" +
                "poder volver a ella y situarla en un plano.<br><br>" +
                "Crea uno y aparecerá aquí a la izquierda.</html>"
        ).apply {
            font = Tema.fuente(13f)
            foreground = Tema.TINTA_SUAVE
            alignmentX = Component.LEFT_ALIGNMENT
        }

        val boton = Boton("Nuevo inventario").apply {
            alignmentX = Component.LEFT_ALIGNMENT
            addActionListener { nuevoInventario() }
        }

        add(t); add(Box.createVerticalStrut(10)); add(s)
        add(Box.createVerticalStrut(20)); add(boton)
        add(Box.createVerticalGlue())
    }

    /**
     * The toolbar's buttons all act on the open inventory or on the last calculation; the results
     * panel itself is the shared resultados.
     */
    private fun vistaResultados(): JPanel {
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
        }
        barra.add(boton("Volver al inventario", "Cierra el informe y vuelve al resumen") {
            // Does nothing when no inventory is open.
            abierto()?.let { abrirInventario(it) }
        })
        barra.add(boton("Recalcular", "Vuelve a calcular con los datos de ahora") { calcular() })
        barra.add(boton("Descargar PDF", "Guarda el informe completo en un documento con formato APA") {
            descargarPdf()
        })
        barra.add(boton("Descargar Excel", "Todas las tablas del resultado, cada una en su hoja, con los números como números") {
            descargarExcel()
        })

        return JPanel(BorderLayout()).apply {
            add(barra, BorderLayout.NORTH)
            add(resultados, BorderLayout.CENTER)
        }
    }

    /**
     * Assumes tarjetas keeps the CardLayout it was created with; any other layout would make this
     * cast fail.
     */
    private fun ir(vista: String) = (tarjetas.layout as CardLayout).show(tarjetas, vista)

    private fun abierto(): CircularMultiPlotInventory? = InventariosCirculares.actual

    // =========================================================================
    //  NAVEGACIÓN
    // =========================================================================

    private fun abrirInventario(inv: CircularMultiPlotInventory) {
        // Makes the inventory the store's open one before showing it. The plot panel is cleared,
        // so plot actions ask the user to open a plot again.
        InventariosCirculares.abrir(inv)
        panelParcela.olvidar()
        panelInventario.mostrar(inv)
        ir(INVENTARIO)
    }

    private fun abrirParcela(inv: CircularMultiPlotInventory, p: CircularMultiPlotRecord) {
        // The plot panel keeps both the inventory and the plot, and the plot actions read them
        // back from there rather than from the tree.
        InventariosCirculares.abrir(inv)
        panelParcela.mostrar(inv, p)
        ir(PARCELA)
    }

    private fun refrescarTodo() {
        arbol.refrescar()
        estado.refrescar()
        panelInventario.refrescar()
        // The plot panel is refreshed only while it has a plot open, since there is nothing for it
        // to redraw otherwise.
        if (panelParcela.parcelaAbierta() != null) panelParcela.refrescar()
    }

    /**
     * Picks the menu by what was clicked: a plot (inventory and plot both given), an inventory
     * only, or empty space (both null).
     */
    private fun llenarMenu(menu: JPopupMenu, inv: CircularMultiPlotInventory?, parcela: CircularMultiPlotRecord?) {
        if (inv != null && parcela != null) {
            menu.add(item("Abrir parcela") { abrirParcela(inv, parcela) })
            // Each plot action first opens the plot, because editarParcela, anotarArboles,
            // duplicarParcela and borrarParcela read the inventory and plot from panelParcela.
            menu.add(item("Anotar árboles") { abrirParcela(inv, parcela); anotarArboles() })
            menu.add(item("Datos de la parcela") { abrirParcela(inv, parcela); editarParcela() })
            menu.add(item("Duplicar parcela") { abrirParcela(inv, parcela); duplicarParcela() })
            menu.addSeparator()
            menu.add(item("Borrar parcela") { abrirParcela(inv, parcela); borrarParcela() })
        } else if (inv != null) {
            menu.add(item("Abrir inventario") { abrirInventario(inv) })
            // Opening the inventory first makes it the one abierto() returns, which these actions
            // act on.
            menu.add(item("Datos del inventario") { abrirInventario(inv); editarInventario() })
            menu.add(item("Nueva parcela") { abrirInventario(inv); nuevaParcela() })
            menu.add(item("Importar parcelas") { abrirInventario(inv); importar() })
            menu.add(item("Calcular inventario") { abrirInventario(inv); calcular() })
            menu.addSeparator()
            menu.add(item("Borrar inventario") { borrarInventario(inv) })
            // The marked inventories are read once, when the menu is built; the batch item deletes
            // that list even if the selection changes before it is clicked.
            val marcados = arbol.elegidos()
            if (BorradoEnLote.hayLote(marcados.size)) {
                menu.add(item(BorradoEnLote.rotulo(marcados.size)) { borrarVarios(marcados) })
            }
            val todos = InventariosCirculares.lista.toList()
            // Inside an inventory's menu, "delete all" appears only with more than one inventory,
            // since with one it would repeat "Borrar inventario".
            if (todos.size > 1) {
                menu.add(item(BorradoEnLote.rotuloTodos(todos.size)) { borrarVarios(todos) })
            }
        } else {
            menu.add(item("Nuevo inventario") { nuevoInventario() })
            val todos = InventariosCirculares.lista.toList()
            // On empty space, "delete all" appears as soon as any inventory exists.
            if (todos.isNotEmpty()) {
                menu.addSeparator()
                menu.add(item(BorradoEnLote.rotuloTodos(todos.size)) { borrarVarios(todos) })
            }
        }
    }

    private fun item(texto: String, accion: () -> Unit): JMenuItem =
        JMenuItem(texto).apply { addActionListener { accion() } }

    // =========================================================================
    //  INVENTARIOS
    // =========================================================================

    private fun nuevoInventario() {
        // The draft carries an empty projectId and default objective and geometry, and the form
        // starts at confidence 0.95. A null from the form means the user cancelled.
        val borrador = CircularMultiPlotInventory(
            projectId = "",
            objective = SquareInventoryObjective.DIVERSITY_AND_STRUCTURE,
            geometry = CircularPlotGeometry.fromRadius(11.28),
        )
        val editado = FichaInventarioCircular.abrir(componente, borrador, 0.95, "Nuevo inventario de parcelas circulares", "Crear inventario") ?: return

        // The store creates the record and assigns its id; the edited data is then copied over it,
        // keeping that id, so the form never decides the id.
        val creado = InventariosCirculares.nuevo(editado.inventario.projectId)
        val guardado = InventariosCirculares.actualizar(creado) {
            editado.inventario.copy(id = it.id)
        }
        // Confidence is stored against the saved version, not the draft, after the inventory
        // exists in the store.
        InventariosCirculares.fijarConfianza(guardado, editado.confianza)
        arbol.refrescar()
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    private fun editarInventario() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // The form opens with the confidence already stored for this inventory, so saving without
        // touching it keeps the same value.
        val editado = FichaInventarioCircular.abrir(componente, inv, InventariosCirculares.confianzaDe(inv), "Datos de ${EtiquetasCirculares.nombre(inv)}", "Guardar") ?: return

        // Only the id is kept from the stored inventory; every other field comes from the form.
        val guardado = InventariosCirculares.actualizar(inv) { editado.inventario.copy(id = it.id) }
        InventariosCirculares.fijarConfianza(guardado, editado.confianza)
        panelInventario.mostrar(guardado)
        refrescarTodo()
    }

    private fun borrarVarios(cuales: List<CircularMultiPlotInventory>) {
        // An empty list returns before asking, so no empty confirmation dialog is shown.
        if (cuales.isEmpty()) return
        val nombres = cuales.map { EtiquetasCirculares.nombre(it) }
        if (!BorradoEnLote.confirmar(componente, nombres)) return

        // Both panels forget their contents before deletion, so neither keeps showing an inventory
        // that is about to disappear.
        panelParcela.olvidar()
        panelInventario.olvidar()
        BorradoEnLote.conRespaldo(componente, cuales.size, ALMACEN,
            borrar = { cuales.forEach { InventariosCirculares.borrar(it) } },
            despues = {
                arbol.refrescar()
                val siguiente = InventariosCirculares.actual
                if (siguiente != null) {
                    abrirInventario(siguiente)
                    arbol.elegir(siguiente)
                } else {
                    ir(VACIO)
                }
            },
        )
    }

    private fun borrarInventario(inv: CircularMultiPlotInventory) {
        // The question gives the plot and tree counts, so the user sees how much data goes with
        // the inventory; any answer other than Yes, including closing the dialog, cancels.
        val r = JOptionPane.showConfirmDialog(
            componente,
            "Borrar \"${EtiquetasCirculares.nombre(inv)}\" con sus ${inv.plots.size} parcela(s) y ${inv.trees.size} arbol(es)?${System.lineSeparator()}Antes de borrar se guarda una copia.",
            Idiomas.t("Borrar inventario"), JOptionPane.YES_NO_OPTION,
        )
        if (r != JOptionPane.YES_OPTION) return

        panelParcela.olvidar()
        panelInventario.olvidar()
        // Uses the same backup-and-delete path as the batch deletion, with a count of 1.
        BorradoEnLote.conRespaldo(componente, 1, ALMACEN,
            borrar = { InventariosCirculares.borrar(inv) },
            despues = {
                arbol.refrescar()
                val siguiente = InventariosCirculares.actual
                if (siguiente != null) {
                    abrirInventario(siguiente)
                    arbol.elegir(siguiente)
                } else {
                    ir(VACIO)
                }
            },
        )
    }

    // =========================================================================
    //  PARCELAS
    // =========================================================================

    private fun nuevaParcela() {
        // The numbering and the inherited stratum both come from the plot with the highest number,
        // not the most recently added one. For example, with plots numbered 1, 2 and 5, the draft
        // is number 6 and gets plot 5's stratum. With no plots it is number 1 with an empty
        // stratum.
        val inv = abierto() ?: return avisa("Abre antes un inventario.")

        // NUMERACIÓN: siguiente a la mayor.
        // ESTRATO: hereda el de la última.
        val anterior = inv.plots.maxByOrNull { it.number }
        val borrador = CircularMultiPlotRecord(
            number = (anterior?.number ?: 0) + 1,
            stratum = anterior?.stratum ?: "",
        )

        // The last argument tells the form whether a previous plot exists.
        val creada = FichaParcelaCircular.abrir(
            componente, inv, borrador, "Nueva parcela", "Crear parcela",
            anterior != null,
        ) ?: return

        // The plot is appended to the inventory's plot list as returned by the form, and the saved
        // inventory is then reopened on it.
        val guardado = InventariosCirculares.actualizar(inv) { it.copy(plots = it.plots + creada) }
        abrirParcela(guardado, creada)
        arbol.elegirParcela(creada.id)
    }

    private fun editarParcela() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        val editada = FichaParcelaCircular.abrir(componente, inv, p, "Datos de la parcela ${p.number}", "Guardar") ?: return

        val guardado = InventariosCirculares.actualizar(inv) {
            // The plot with the edited one's id is replaced; all others are kept as they are.
            it.copy(plots = it.plots.map { q -> if (q.id == editada.id) editada else q })
        }
        abrirParcela(guardado, editada)
        refrescarTodo()
    }

    /** Anota los árboles de la parcela abierta. */
    private fun anotarArboles() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")

        // The tree window gets the plot's current trees and the geometry's expansion factor. It
        // returns the full new list, or null when cancelled, in which case nothing is saved.
        val nuevos = VentanaArboles.abrir(
            padre = componente,
            numeroParcela = p.number,
            idParcela = p.id,
            factorExpansionHa = inv.geometry.expansionFactorHa,
            arboles = InventariosCirculares.arbolesDe(inv, p),
        ) ?: return

        val guardado = InventariosCirculares.actualizar(inv) {
            // Replaces the plot's trees as a whole: its current trees, taken from the inventory
            // inside actualizar, are removed by equality and the window's list is added. Trees of
            // other plots are untouched.
            it.copy(trees = it.trees - InventariosCirculares.arbolesDe(it, p).toSet() + nuevos)
        }
        abrirParcela(guardado, p)
        refrescarTodo()
    }

    /** Duplica la parcela abierta con un id nuevo y el número siguiente al mayor. */
    private fun duplicarParcela() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        // Only the plot record is copied; its trees stay with the original, because only the plot
        // list changes. With plots numbered 1 to 4, the copy becomes number 5.
        val copia = p.copy(
            id = UUID.randomUUID().toString(),
            number = (inv.plots.maxOfOrNull { it.number } ?: 0) + 1,
        )
        val guardado = InventariosCirculares.actualizar(inv) { it.copy(plots = it.plots + copia) }
        abrirParcela(guardado, copia)
        arbol.elegirParcela(copia.id)
    }

    private fun borrarParcela() {
        val inv = panelParcela.inventarioAbierto() ?: return avisa("Abre antes una parcela.")
        val p = panelParcela.parcelaAbierta() ?: return avisa("Abre antes una parcela.")
        // The count in the question comes from the same arbolesDe lookup used for the removal
        // below.
        val cuantos = InventariosCirculares.arbolesDe(inv, p).size
        val r = JOptionPane.showConfirmDialog(
            componente,
            "Borrar la parcela ${p.number} con sus $cuantos arbol(es)?",
            Idiomas.t("Borrar parcela"), JOptionPane.YES_NO_OPTION,
        )
        if (r != JOptionPane.YES_OPTION) return
        // The plot and its trees are removed in one update, so no trees are left pointing at a
        // deleted plot.
        val guardado = InventariosCirculares.actualizar(inv) {
            it.copy(
                plots = it.plots.filter { q -> q.id != p.id },
                trees = it.trees - InventariosCirculares.arbolesDe(it, p).toSet(),
            )
        }
        // The plot panel is cleared and the inventory shown instead, since the open plot no longer
        // exists.
        panelParcela.olvidar()
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    // =========================================================================
    //  IMPORTAR
    // =========================================================================

    private fun importar() {
        // Null means the import was cancelled or produced nothing to report, and nothing is
        // refreshed.
        val t = ImportarParcelas.circulares(componente, abierto()) ?: return
        // Opens the inventory the import names when the store finds it, and otherwise stays on the
        // one already open.
        val inv = InventariosCirculares.buscar(t.inventario) ?: abierto()
        inv?.let { abrirInventario(it) }
        refrescarTodo()
        JOptionPane.showMessageDialog(
            componente, ImportarParcelas.mensaje(t),
            Idiomas.t("Importar parcelas"), JOptionPane.INFORMATION_MESSAGE,
        )
    }

    private fun calcular() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")

        // SIN INVENTAR: lo que falta para calcular se dice, no se rellena.
        val falta = InventariosCirculares.faltaParaCalcular(inv)
        // Each missing item is a separate message, shown with a blank line between them; the
        // calculation does not start until the list is empty.
        if (falta.isNotEmpty()) {
            JOptionPane.showMessageDialog(
                componente,
                falta.joinToString(System.lineSeparator() + System.lineSeparator()),
                Idiomas.t("Falta algo para poder calcular"), JOptionPane.WARNING_MESSAGE,
            )
            return
        }

        // The results view is cleared and shows a waiting note before the worker starts, so old
        // results are not visible while it runs.
        ir(RESULTADOS)
        resultados.limpiar()
        resultados.nota("Calculando ${EtiquetasCirculares.nombre(inv)}")
        // Confidence is read from the store at launch, so later changes do not affect a
        // calculation already running.
        val confianza = InventariosCirculares.confianzaDe(inv)
        // El cálculo va fuera del hilo de la interfaz.
        ModuloCircularesCalcularWorker(inv, confianza, this).also { calculoEnCurso = it }.execute()
    }

    /** La cabecera del documento, a partir del inventario. */
    internal fun cabeceraDe(inv: CircularMultiPlotInventory) = CabeceraInventario(
        nombre = EtiquetasCirculares.nombre(inv),
        sitio = inv.metadata.site,
        municipio = inv.metadata.municipality,
        fecha = inv.metadata.date,
        tecnico = inv.metadata.technician,
        amplitudClaseCm = inv.diameterClassWidthCm,
        origenClaseCm = inv.diameterClassOriginCm,
        estratos = InventariosCirculares.estratosDe(inv),
        descripcionDeLaParcela = "circulares de radio %.2f m".format(inv.geometry.radiusM),
    )

    /**
     * El inventario del último cálculo con su resultado.
     * Sin el cálculo hecho no hay nada que documentar.
     */
    private fun paraDocumento(): Pair<CircularMultiPlotInventory, SquareInventoryResult>? {
        // The inventory is looked up again by id, so the header shows its current data while the
        // result is still the one from the last calculation. It returns null if the inventory was
        // deleted since.
        val r = ultimoResultado ?: return null
        val id = idUltimoInventario ?: return null
        val inv = InventariosCirculares.lista.firstOrNull { it.id == id } ?: return null
        return inv to r
    }

    private fun descargarPdf() {
        // Does nothing unless Funciones.pedir allows Funcion.INFORME.
        if (!Funciones.pedir(Funcion.INFORME, componente)) return

        val (inv, r) = paraDocumento() ?: return avisa("Calcula primero el inventario y después descarga el informe.")

        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el informe en PDF")
            selectedFile = File("${nombreDeArchivo(inv)}.pdf")
            fileFilter = FileNameExtensionFilter("Documento PDF", "pdf")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        var destino = selector.selectedFile
        // The extension check ignores case, so "informe.PDF" is kept as is and "informe" becomes
        // "informe.pdf".
        if (!destino.name.lowercase().endsWith(".pdf")) destino = File("${destino.absolutePath}.pdf")
        // The chosen folder is remembered, and both exports start there next time.
        destino.parentFile?.let { Preferencias.guardarUltimaCarpeta(it) }

        runCatching {
            InformeDeParcelasPdf.generar(
                destino, inv.toSharedEngineInventory(), r, confianzaDelUltimo ?: InventariosCirculares.confianzaDe(inv),
                FormaDeParcela.circular(inv.geometry.radiusM),
            )
        }.onSuccess {
            ofrecerAbrir(destino, "Informe en PDF", "el lector de PDF")
        }.onFailure { error ->
            JOptionPane.showMessageDialog(
                componente,
                "No se pudo guardar el informe.${System.lineSeparator()}${System.lineSeparator()}${(error.message ?: "").ifBlank { "Comprueba que la carpeta se puede escribir." }}",
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE,
            )
        }
    }

    /**
     * Las tablas en Excel: se piden a la operación "circular.excel" con el
     * inventario y la ruta.
     */
    private fun descargarExcel() {
        // Does nothing unless Funciones.pedir allows Funcion.HOJA.
        if (!Funciones.pedir(Funcion.HOJA, componente)) return

        // Needs a finished calculation like the PDF, but only the inventory is used. The operation
        // receives the inventory's display name, not its id.
        val (inv, _) = paraDocumento() ?: return avisa("Calcula primero el inventario y después descarga las tablas.")

        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar las tablas en Excel")
            selectedFile = File("${nombreDeArchivo(inv)}.xlsx")
            fileFilter = FileNameExtensionFilter("Libro de Excel", "xlsx")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        var destino = selector.selectedFile
        if (!destino.name.lowercase().endsWith(".xlsx")) destino = File("${destino.absolutePath}.xlsx")
        destino.parentFile?.let { Preferencias.guardarUltimaCarpeta(it) }

        // A linked map keeps the arguments in insertion order.
        val args = linkedMapOf(
            "inventario" to Valor.Texto(EtiquetasCirculares.nombre(inv)),
            "destino" to Valor.Texto(destino.absolutePath),
        )
        // The result is either a failure, whose message is shown, or success, which offers to open
        // the workbook.
        when (val r = Ejecutor.ejecutar("circular.excel", args)) {
            is Resultado.Fallo -> JOptionPane.showMessageDialog(
                componente,
                "No se pudieron guardar las tablas.${System.lineSeparator()}${System.lineSeparator()}${r.mensaje}",
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE,
            )
            is Resultado.Bien -> ofrecerAbrir(destino, "Tablas en Excel", "Excel")
        }
    }

    /** Ofrece abrir [destino] con el programa por defecto. */
    private fun ofrecerAbrir(destino: File, titulo: String, cualPrograma: String) {
        // Shown only after a successful save, so a failure to open the file is reported as an
        // opening problem, not a saving one.
        val abrir = JOptionPane.showConfirmDialog(
            componente,
            "Guardado en:${System.lineSeparator()}${destino.absolutePath}${System.lineSeparator()}${System.lineSeparator()}Abrirlo ahora?",
            titulo, JOptionPane.YES_NO_OPTION,
        )
        if (abrir == JOptionPane.YES_OPTION) {
            // Any exception from Desktop, including a platform that cannot open files, becomes a
            // warning and does not interrupt the flow.
            runCatching { Desktop.getDesktop().open(destino) }
                .onFailure { avisa("El archivo se guardó, pero no se pudo abrir $cualPrograma.") }
        }
    }

    private fun nombreDeArchivo(inv: CircularMultiPlotInventory): String {
        // Each character that is not a letter or digit becomes a dash, runs of dashes collapse to
        // one and the ends are trimmed. Accented letters are kept. For example, "Finca El Roble /
        // 2" becomes "Finca-El-Roble-2".
        val limpio = EtiquetasCirculares.nombre(inv)
            .map { if (it.isLetterOrDigit()) it else '-' }
            .joinToString("").replace(Regex("-+"), "-").trim('-')
        // A name left blank after cleaning becomes "circulares", and today's date is added in
        // LocalDate's ISO form.
        return "Inventario-${limpio.ifBlank { "circulares" }}-${LocalDate.now()}"
    }

    override fun alMostrar() {
        // The tree exists only after componente() has run, so it is refreshed only then; the
        // status bar is refreshed every time.
        if (componente != null) arbol.refrescar()
        estado.refrescar()
    }

    private fun avisa(texto: String) {
        // Before the screen is built, componente is null and the dialog has no parent component.
        JOptionPane.showMessageDialog(componente, texto)
    }
}
