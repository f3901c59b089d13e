/*
 * Builds the Swing screen for census inventories. A tree of inventories and their units sits on
 * the left, and a card panel on the right switches between an empty view, the inventory panel, the
 * unit panel and the results. The tree and the panels pass callbacks back to this class, which
 * opens the dialogs, writes each change through InventariosCenso.actualizar and then refreshes the
 * views with the returned value. The current inventory is held in InventariosCenso.actual, the
 * open unit in panelRodal, and the last calculated result with its inventory id in two fields here
 * that the PDF and Excel downloads read. componente() must run before anything else, because it
 * creates the lateinit views every other method uses.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.automatizacion.nombreDeArchivoCenso
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.informes.InformeCensoPdf
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Desktop
import java.awt.FlowLayout
import java.io.File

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
 * El inventario por **censo**: toda la unidad, árbol por árbol.
 *
 * Como se mide cada árbol no hay error de muestreo: lo que sale es la cuenta de lo que se midió.
 *
 * Se organiza por **unidades**, cada una con su superficie. Cada árbol del inventario dice a qué
 * unidad pertenece.
 */
class ModuloCenso(private val estado: BarraEstado) : Modulo {

    override val id = "censo"
    override val titulo = "Inventario por censo"
    override val descripcion = "Todos los arboles medidos uno por uno, por unidades: importar y corregir, curva de altura, tabla de la unidad y reparto por especie."
    override val grupo = Modulo.Grupo.PROYECTO

    // ── vistas ──

    private val tarjetas = JPanel(CardLayout())

    /**
     * Report area shown on the RESULTADOS card; calcular clears it, writes a waiting note and then
     * paints the result or an error into it.
     */
    private val resultados = Resultados()

    /**
     * Built on the first call to componente() and returned on every later call; it is also the
     * parent of every dialog, so before that first call dialogs get a null parent.
     */
    private var componente: JComponent? = null

    /**
     * The tree and both panels are assigned only inside componente(); any method that reaches them
     * before that throws UninitializedPropertyAccessException, which is why alMostrar checks
     * componente first.
     */
    private lateinit var arbol: ArbolCenso
    private lateinit var panelInventario: PanelInventarioCenso
    private lateinit var panelRodal: PanelRodalCenso

    /**
     * El último resultado calculado, para descargarlo como PDF o Excel.
     *
     * Se guarda la id del inventario al que pertenece junto al resultado: si se calculó uno y luego
     * se abrió otro, al descargar se usa el del resultado y no el que esté seleccionado ahora.
     */
    private var ultimoResultado: InventariosCenso.Resultado? = null
    /**
     * Set together with ultimoResultado when a calculation succeeds; paraDocumento returns null
     * unless both are set.
     */
    private var idUltimoInventario: String? = null

    override fun componente(): JComponent {
        // Returns the cached panel, so the views and their listeners are created only once.
        componente?.let { return it }

        // Stored inventories are loaded only when the list is empty, so a list already filled in
        // this session is not loaded again.
        if (InventariosCenso.lista.isEmpty()) InventariosCenso.cargar()

        // Callbacks in order: a click on an inventory node, a click on a unit node, and filling
        // the context menu for whichever node, possibly none, was clicked.
        arbol = ArbolCenso(
            { abrirInventario(it) },
            { inv, r -> abrirRodal(inv, r) },
            { menu, inv, r -> llenarMenu(menu, inv, r) },
        )
        arbol.anadirAccion(Boton("Nuevo inventario").apply {
            toolTipText = Idiomas.t("Crea un inventario por censo")
            addActionListener { nuevoInventario() }
        })

        // The callbacks are matched by position to the panel's constructor: edit data, new unit,
        // import, height curve, calculate.
        panelInventario = PanelInventarioCenso(
            { editarInventario() },
            { nuevoRodal() },
            { importarEnInventario() },
            { verCurva() },
            { calcular() },
        )
        // Matched by position as well: edit unit, enter trees, import into this unit, delete unit.
        panelRodal = PanelRodalCenso(
            { editarRodal() },
            { anotarArboles() },
            { importarEnRodalAbierto() },
            { borrarRodal() },
        )

        // Each card is registered under a companion-object name; ir() shows a card by that same
        // name.
        tarjetas.add(vistaVacia(), VACIO)
        tarjetas.add(panelInventario, INVENTARIO)
        tarjetas.add(panelRodal, RODAL)
        tarjetas.add(vistaResultados(), RESULTADOS)

        // The tree starts 252 px wide; with resizeWeight 0 all extra width from a window resize
        // goes to the card side.
        val division = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, arbol, tarjetas).apply {
            dividerLocation = 252
            resizeWeight = 0.0
            isContinuousLayout = true
            border = null
            dividerSize = 6
        }

        return JPanel(BorderLayout()).apply {
            add(division, BorderLayout.CENTER)
            // The cache is set inside apply, before the also block selects a node, so any dialog
            // opened from that selection already has a parent.
            componente = this
        }.also {
            // The tree is refreshed before a node is chosen, so the current inventory already has
            // a node to select; with no current inventory the empty card is shown.
            arbol.refrescar()
            // Si la sesión ya traía uno abierto, arranca con él seleccionado.
            InventariosCenso.actual?.let { inv: CensoInventario -> arbol.elegir(inv) } ?: ir(VACIO)
        }
    }

    /**
     * Placeholder card with an explanation and its own Nuevo inventario button; the vertical glue
     * keeps the content pinned to the top.
     */
    private fun vistaVacia(): JPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = Tema.FONDO
        border = Tema.margen(80, 60, 60, 60)

        add(Tema.titulo("Todavia no hay ningun inventario por censo", 17f).apply { alignmentX = Component.LEFT_ALIGNMENT })
        add(Box.createVerticalStrut(10))
        add(Etiqueta(
            "<html>Un censo es el inventario en el que se recorre la unidad entera y se mide<br>" +
            "cada arbol aprovechable: especie, diametro y, en una parte de ellos, altura.<br><br>" +
            "No hay muestra, asi que no hay error de muestreo: lo que sale es la cuenta<br>" +
            "de lo que se midio. Es el inventario de un plan de manejo.<br><br>" +
            "Se organiza por UNIDADES, cada uno con su superficie, porque asi se levanta<br>" +
            "y asi se aprovecha. Si el trabajo entero es una sola unidad, con una basta.<br><br>" +
            "Los arboles se importan de Excel, CSV, TXT o DBF, o se teclean a mano.<br><br>" +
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
        // The wrapping flow layout moves buttons to a new row when the panel is narrow instead of
        // cutting them off.
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
            add(botonCenso("Volver al inventario", "Cierra el informe y vuelve al resumen") {
                // Does nothing when no inventory is current.
                abierto()?.let { abrirInventario(it) }
            })
            add(botonCenso("Recalcular", "Vuelve a calcular con los datos de ahora") { calcular() })
            add(botonCenso("Curva de altura", "El detalle de la curva con la que se estimaron alturas") { verCurva() })
            add(botonCenso("Descargar PDF", "Guarda el informe completo en un documento con formato APA") { descargarPdf() })
            add(botonCenso("Descargar Excel", "Todas las tablas del resultado, cada una en su hoja") { descargarExcel() })
        }
        return JPanel(BorderLayout()).apply {
            add(barra, BorderLayout.NORTH)
            add(resultados, BorderLayout.CENTER)
        }
    }

    /**
     * The cast holds because tarjetas is built with a CardLayout.
     */
    private fun ir(vista: String) = (tarjetas.layout as CardLayout).show(tarjetas, vista)

    // ── navegación ──

    private fun abierto(): CensoInventario? = InventariosCenso.actual

    /**
     * The inventory becomes current before the panel shows it; the unit panel is told to forget
     * its unit, so refrescarTodo skips it until a unit is opened again.
     */
    private fun abrirInventario(inv: CensoInventario) {
        InventariosCenso.abrir(inv)
        panelRodal.olvidar()
        panelInventario.mostrar(inv)
        ir(INVENTARIO)
    }

    /**
     * Also makes the owning inventory current, so actions that read abierto() act on the inventory
     * of the open unit.
     */
    private fun abrirRodal(inv: CensoInventario, r: CensoRodal) {
        InventariosCenso.abrir(inv)
        panelRodal.mostrar(inv, r)
        ir(RODAL)
    }

    /** Tras cualquier cambio en los datos, el árbol y las demás vistas se quedan al día. */
    private fun refrescarTodo() {
        arbol.refrescar()
        estado.refrescar()
        panelInventario.refrescar()
        // Si hay una unidad abierta, su tabla también.
        if (panelRodal.rodalAbierto() != null) panelRodal.refrescar()
    }

    /**
     * Three cases: a unit node (inventory and unit both given), an inventory node, or empty space.
     * Each entry first opens its node, because the action methods read the target from abierto()
     * or from panelRodal rather than from the menu. Borrar inventario skips that step because
     * borrarInventario takes the inventory directly.
     */
    private fun llenarMenu(menu: JPopupMenu, inv: CensoInventario?, r: CensoRodal?) {
        when {
            inv != null && r != null -> {
                menu.add(item("Abrir unidad") { abrirRodal(inv, r) })
                menu.add(item("Anotar arboles") { abrirRodal(inv, r); anotarArboles() })
                menu.add(item("Datos de la unidad") { abrirRodal(inv, r); editarRodal() })
                menu.add(item("Importar arboles aqui") { abrirRodal(inv, r); importarEnRodalAbierto() })
                menu.addSeparator()
                menu.add(item("Borrar unidad") { abrirRodal(inv, r); borrarRodal() })
            }
            inv != null -> {
                menu.add(item("Abrir inventario") { abrirInventario(inv) })
                menu.add(item("Datos del inventario") { abrirInventario(inv); editarInventario() })
                menu.add(item("Nueva unidad") { abrirInventario(inv); nuevoRodal() })
                menu.add(item("Importar arboles") { abrirInventario(inv); importarEnInventario() })
                menu.add(item("Curva de altura") { abrirInventario(inv); verCurva() })
                menu.add(item("Calcular inventario") { abrirInventario(inv); calcular() })
                menu.addSeparator()
                menu.add(item("Borrar inventario") { borrarInventario(inv) })
            }
            else -> menu.add(item("Nuevo inventario") { nuevoInventario() })
        }
    }

    /**
     * Wraps a lambda as a menu item's action listener.
     */
    private fun item(texto: String, accion: () -> Unit) =
        JMenuItem(texto).apply { addActionListener { accion() } }

    // ── inventarios ──

    private fun nuevoInventario() {
        // The dialog starts from a blank draft and returns null on cancel, which ends the method
        // without creating anything.
        val datos = FichaInventarioCenso.abrir(
            componente, CensoInventario(nombre = ""), "Nuevo inventario por censo", "Crear inventario"
        ) ?: return

        // Se crea el vacío y se llena con los datos de la ficha, conservando su id, unidades y árboles.
        val nuevo = InventariosCenso.nuevo(datos.nombre)
        // The draft from the dialog has its own id, so the one created by nuevo keeps its id,
        // units and trees and takes everything else from the dialog data.
        val guardado = InventariosCenso.actualizar(nuevo) { datos.copy(id = it.id, rodales = it.rodales, arboles = it.arboles) }
        // The tree is refreshed before the new inventory is opened and selected, so its node
        // exists when elegir runs.
        arbol.refrescar()
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    private fun editarInventario() {
        // avisa returns Unit, so return avisa(...) shows the message and leaves the method in one
        // step.
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        val datos = FichaInventarioCenso.abrir(
            componente, inv, "Datos de ${EtiquetasCenso.nombre(inv)}", "Guardar"
        ) ?: return
        // The whole record is replaced by what the dialog returned; the panel then shows the
        // stored version and every view is refreshed.
        val guardado = InventariosCenso.actualizar(inv) { datos }
        panelInventario.mostrar(guardado)
        refrescarTodo()
    }

    private fun borrarInventario(inv: CensoInventario) {
        // The prompt names how many units and trees will go, so the user sees the size of the loss
        // before confirming.
        val confirma = JOptionPane.showConfirmDialog(
            componente,
            "Borrar \"${EtiquetasCenso.nombre(inv)}\" con sus ${inv.rodales.size} unidad(es) y ${inv.arboles.size} arbol(es)?" +
                    System.lineSeparator() + "No se puede deshacer.",
            Idiomas.t("Borrar inventario"), JOptionPane.YES_NO_OPTION
        )
        if (confirma != JOptionPane.YES_OPTION) return
        // Both panels forget their content before the data is removed; afterwards whatever
        // inventory is left current is opened and selected, otherwise the empty card is shown.
        panelRodal.olvidar()
        panelInventario.olvidar()
        InventariosCenso.borrar(inv)
        arbol.refrescar()
        InventariosCenso.actual?.let { abrirInventario(it); arbol.elegir(it) } ?: ir(VACIO)
    }

    // ── unidades ──

    private fun nuevoRodal() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // El borrador sale con un nombre numerado según las unidades que ya hay.
        val borrador = CensoRodal(nombre = "Unidad ${inv.rodales.size + 1}")
        val nuevoRodal = FichaRodal.abrir(
            componente, borrador, "Nueva unidad", "Crear unidad", inv.rodales.map { it.nombre }
        ) ?: return

        // The new unit is appended to the end of the unit list; the tree is refreshed before
        // elegirRodal, so the new node can be found.
        val guardado = InventariosCenso.actualizar(inv) { it.copy(rodales = it.rodales + nuevoRodal) }
        abrirRodal(guardado, nuevoRodal)
        refrescarTodo()
        arbol.elegirRodal(nuevoRodal.id)
    }

    private fun editarRodal() {
        // Reads the inventory and unit from the unit panel, not from abierto(), so it needs an
        // open unit; without one it only shows a notice.
        val inv = panelRodal.inventarioAbierto() ?: return avisa("Abre antes una unidad.")
        val r = panelRodal.rodalAbierto() ?: return avisa("Abre antes una unidad.")
        // The unit's own name is left out of the list of other names passed to the dialog.
        val datos = FichaRodal.abrir(
            componente, r, "Datos de ${EtiquetasCenso.nombre(r)}", "Guardar",
            inv.rodales.filter { it.id != r.id }.map { it.nombre },
        ) ?: return
        // The unit whose id matches the edited one is replaced; all other units keep their place
        // in the list.
        val guardado = InventariosCenso.actualizar(inv) { actual ->
            actual.copy(rodales = actual.rodales.map { if (it.id == datos.id) datos else it })
        }
        abrirRodal(guardado, datos)
        refrescarTodo()
    }

    private fun borrarRodal() {
        val inv = panelRodal.inventarioAbierto() ?: return avisa("Abre antes una unidad.")
        val r = panelRodal.rodalAbierto() ?: return avisa("Abre antes una unidad.")
        // Con una sola unidad no se deja, porque sus árboles se quedarían sin unidad a la que ir:
        // para dejarlo a cero, se borra el inventario entero.
        if (inv.rodales.size <= 1) {
            return avisa(
                "Esta es la unica unidad del inventario y no se puede borrar: sus arboles se quedarian sin sitio." +
                System.lineSeparator() + System.lineSeparator() +
                "Para empezar de cero, borra el inventario entero desde el menu del arbol."
            )
        }
        // The tree count is read only for the confirmation text.
        val cuantos = inv.arbolesDe(r).size
        val confirma = JOptionPane.showConfirmDialog(
            componente,
            "Borrar ${EtiquetasCenso.nombre(r)} con sus $cuantos arbol(es)?",
            Idiomas.t("Borrar unidad"), JOptionPane.YES_NO_OPTION
        )
        if (confirma != JOptionPane.YES_OPTION) return

        // The unit and every tree with its rodalId are removed in one update, so no remaining tree
        // points to a missing unit.
        val guardado = InventariosCenso.actualizar(inv) { actual ->
            actual.copy(
                rodales = actual.rodales.filterNot { it.id == r.id },
                arboles = actual.arboles.filterNot { it.rodalId == r.id },
            )
        }
        // After the delete, the view goes back to the inventory, which is selected in the tree.
        panelRodal.olvidar()
        abrirInventario(guardado)
        refrescarTodo()
        arbol.elegir(guardado)
    }

    // ── árboles ──

    /** Teclear o corregir los árboles de la unidad abierta. */
    private fun anotarArboles() {
        val inv = panelRodal.inventarioAbierto() ?: return avisa("Abre antes una unidad.")
        val r = panelRodal.rodalAbierto() ?: return avisa("Abre antes una unidad.")

        // The dialog receives the unit's label, id, area, the inventory's default defect
        // percentage and its current trees, and returns null on cancel.
        val nuevos = VentanaArbolesCenso.abrir(
            componente, EtiquetasCenso.nombre(r), r.id, r.areaHa, inv.defectoGeneralPct, inv.arbolesDe(r)
        ) ?: return

        // All trees of this unit are replaced by the returned list, while trees of other units
        // stay. For example, 10 trees in A and 5 in B, with the dialog returning 8 for A, leave 13
        // in total.
        val guardado = InventariosCenso.actualizar(inv) { actual ->
            actual.copy(arboles = actual.arboles.filterNot { it.rodalId == r.id } + nuevos)
        }
        abrirRodal(guardado, r)
        refrescarTodo()
    }

    /**
     * Importar directo desde el inventario, sin abrir la unidad. Pide la unidad de destino: con
     * una sola la elige sola, y con varias pregunta.
     */
    private fun importarEnInventario() {
        // Unlike importarEnRodalAbierto, the target unit comes from the current inventory rather
        // than from the unit panel.
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        val r = elegirRodal(inv) ?: return
        importarEn(inv, r)
    }

    private fun importarEnRodalAbierto() {
        val inv = panelRodal.inventarioAbierto() ?: return avisa("Abre antes una unidad.")
        val r = panelRodal.rodalAbierto() ?: return avisa("Abre antes una unidad.")
        importarEn(inv, r)
    }

    private fun elegirRodal(inv: CensoInventario): CensoRodal? {
        // With exactly one unit no dialog is shown.
        if (inv.rodales.size == 1) return inv.rodales.first()
        val nombres = inv.rodales.map { EtiquetasCenso.nombre(it) }.toTypedArray()
        val elegido = JOptionPane.showInputDialog(
            componente, Idiomas.t("A que unidad van los arboles que se importen?"),
            Idiomas.t("Elegir unidad"), JOptionPane.QUESTION_MESSAGE, null, nombres, nombres.firstOrNull()
        ) as? String ?: return null
        // The choice is matched back by label, so if two units share a label the first one in the
        // list is taken; a cancelled dialog returns null and the import stops.
        return inv.rodales.firstOrNull { EtiquetasCenso.nombre(it) == elegido }
    }

    private fun importarEn(inv: CensoInventario, r: CensoRodal) {
        // The filter accepts the extensions InventariosCenso lists, and the dialog opens in the
        // last folder used, if one was saved.
        val chooser = JFileChooser().apply {
            dialogTitle = Idiomas.t("Importar arboles en ") + EtiquetasCenso.nombre(r)
            fileFilter = FileNameExtensionFilter(
                "Inventarios (xlsx, csv, txt, dbf)",
                *InventariosCenso.extensiones.toTypedArray()
            )
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (chooser.showOpenDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val archivo = chooser.selectedFile
        // The file's folder is stored before the import, so it is remembered even if the import
        // fails.
        archivo.parentFile?.let { Preferencias.guardarUltimaCarpeta(it) }

        // importarEn returns a Result; on success it holds the number of trees added to the unit,
        // on failure the exception whose message is shown.
        InventariosCenso.importarEn(inv, r, archivo)
            .onSuccess { cuantos ->
                // Se toma de la lista el inventario con la misma id, que es el que quedó tras importar.
                val actualizado = InventariosCenso.lista.firstOrNull { it.id == inv.id } ?: inv
                abrirRodal(actualizado, r)
                refrescarTodo()
                arbol.elegirRodal(r.id)
                JOptionPane.showMessageDialog(
                    componente,
                    "Se importaron $cuantos arboles de ${archivo.name} en ${EtiquetasCenso.nombre(r)}." +
                            System.lineSeparator() + System.lineSeparator() +
                            "Se anadieron a los que ya habia; no se sustituyo nada."
                )
            }
            .onFailure { e ->
                JOptionPane.showMessageDialog(
                    componente, "No se pudo importar:" + System.lineSeparator() + e.message.orEmpty(),
                    Idiomas.t("Error al importar"), JOptionPane.ERROR_MESSAGE
                )
            }
    }

    // ── curva ──

    private fun verCurva() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // The height curve window gets the whole current inventory.
        VentanaCurvaAltura.abrir(componente, inv)
    }

    // ── cálculo ──

    private fun calcular() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // Each missing item is a separate message; they are joined with a blank line between them,
        // and any item stops the calculation.
        val falta = InventariosCenso.faltaParaCalcular(inv)
        if (falta.isNotEmpty()) {
            JOptionPane.showMessageDialog(
                componente, falta.joinToString(System.lineSeparator() + System.lineSeparator()),
                Idiomas.t("Falta algo para poder calcular"), JOptionPane.WARNING_MESSAGE
            )
            return
        }

        // The results card shows a waiting note before the worker starts, so the user sees
        // progress while the calculation runs.
        ir(RESULTADOS)
        resultados.limpiar()
        resultados.nota("Calculando ${EtiquetasCenso.nombre(inv)}...")

        object : SwingWorker<InventariosCenso.Resultado?, Unit>() {
            // Runs off the event thread on the inventory captured at click time, so switching
            // inventories meanwhile does not change what is calculated.
            override fun doInBackground() = InventariosCenso.calcular(inv)

            override fun done() {
                // An exception from the calculation and a null result both end as the same error
                // notice; a failed run leaves the previous result and its id untouched.
                val r = runCatching { get() }.getOrNull()
                if (r == null) {
                    resultados.limpiar()
                    resultados.aviso(
                        "No se pudo calcular. Revisa que los arboles tengan especie y diametro, y que la ecuacion de volumen se pueda evaluar.",
                        Resultados.Nivel.ERROR
                    )
                    return
                }
                ultimoResultado = r
                // The id of the calculated inventory is stored, not that of whatever is selected
                // when the worker finishes.
                idUltimoInventario = inv.id
                resultados.limpiar()
                InformeCenso.pintar(resultados, r)
            }
        }.execute()
    }

    // ── descargas ──

    /** El inventario y el resultado del último cálculo, o `null` si no los hay. */
    private fun paraDocumento(): Pair<CensoInventario, InventariosCenso.Resultado>? {
        // Returns null if nothing has been calculated, or if the calculated inventory is no longer
        // in the list.
        val r = ultimoResultado ?: return null
        val id = idUltimoInventario ?: return null
        // Se busca por id en la lista, para usar los datos de ahora del inventario calculado.
        val inv = InventariosCenso.lista.firstOrNull { it.id == id } ?: return null
        return inv to r
    }

    private fun descargarPdf() {
        // Funciones.pedir decides whether the report feature can be used; when it returns false
        // nothing else happens.
        if (!Funciones.pedir(Funcion.INFORME, componente)) return
        val (inv, r) = paraDocumento()
            ?: return avisa("Calcula primero el inventario y despues descarga el informe.")

        val chooser = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el informe en PDF")
            selectedFile = File("${nombreDeArchivo(inv)}.pdf")
            fileFilter = FileNameExtensionFilter("Documento PDF", "pdf")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (chooser.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return

        var destino = chooser.selectedFile
        // The check ignores case, so "informe.PDF" is kept, while "informe" becomes "informe.pdf".
        if (!destino.name.lowercase().endsWith(".pdf")) destino = File("${destino.absolutePath}.pdf")
        destino.parentFile?.let(Preferencias::guardarUltimaCarpeta)

        // A failure with a blank message falls back to a hint about write permission on the
        // folder.
        runCatching { InformeCensoPdf.generar(destino, r) }
            .onSuccess { ofrecerAbrir(destino, "Informe en PDF", "el lector de PDF") }
            .onFailure { e ->
                JOptionPane.showMessageDialog(
                    componente,
                    "No se pudo guardar el informe." + System.lineSeparator() + System.lineSeparator() +
                            e.message.orEmpty().ifBlank { "Comprueba que la carpeta se puede escribir." },
                    Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE
                )
            }
    }

    private fun descargarExcel() {
        if (!Funciones.pedir(Funcion.HOJA, componente)) return
        // Only the inventory is used here; the tables are produced from its label, not from the
        // stored result.
        val (inv, _) = paraDocumento()
            ?: return avisa("Calcula primero el inventario y despues descarga las tablas.")

        val chooser = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar las tablas en Excel")
            selectedFile = File("${nombreDeArchivo(inv)}.xlsx")
            fileFilter = FileNameExtensionFilter("Libro de Excel", "xlsx")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (chooser.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return

        var destino = chooser.selectedFile
        // Same extension rule as the PDF download, with ".xlsx".
        if (!destino.name.lowercase().endsWith(".xlsx")) destino = File("${destino.absolutePath}.xlsx")
        destino.parentFile?.let(Preferencias::guardarUltimaCarpeta)

        // Las tablas las escribe el comando «censo.excel» del ejecutor.
        val salida = Ejecutor.ejecutar(
            "censo.excel",
            linkedMapOf(
                "inventario" to Valor.Texto(EtiquetasCenso.nombre(inv)),
                "destino" to Valor.Texto(destino.absolutePath),
            ),
        )

        // A Fallo shows its message in an error dialog; a Bien offers to open the file.
        when (salida) {
            is Resultado.Fallo -> JOptionPane.showMessageDialog(
                componente,
                "No se pudieron guardar las tablas." + System.lineSeparator() + System.lineSeparator() + salida.mensaje,
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE
            )
            is Resultado.Bien -> ofrecerAbrir(destino, "Tablas en Excel", "Excel")
        }
    }

    private fun ofrecerAbrir(destino: File, titulo: String, programa: String) {
        val abrir = JOptionPane.showConfirmDialog(
            componente,
            "Guardado en:" + System.lineSeparator() + destino.absolutePath +
                    System.lineSeparator() + System.lineSeparator() + "Abrirlo ahora?",
            titulo, JOptionPane.YES_NO_OPTION
        )
        if (abrir == JOptionPane.YES_OPTION) {
            // If the system cannot open the file, the user is told it was saved but the named
            // program could not be opened.
            runCatching { Desktop.getDesktop().open(destino) }
                .onFailure { avisa("El archivo se guardo, pero no se pudo abrir $programa.") }
        }
    }

    /** Nombre base para los archivos de un inventario. Ver [nombreDeArchivoCenso] para la lógica. */
    private fun nombreDeArchivo(inv: CensoInventario): String = nombreDeArchivoCenso(inv)

    // ── ciclo de vida ──

    override fun alMostrar() {
        // The tree is refreshed only if the view has already been built, since it does not exist
        // before the first componente().
        if (componente != null) arbol.refrescar()
        estado.refrescar()
    }

    /**
     * Plain message dialog over the module's panel; its Unit result is what the return avisa(...)
     * guards return.
     */
    private fun avisa(texto: String) = JOptionPane.showMessageDialog(componente, texto)

    /**
     * Card names shared by the tarjetas.add calls and every ir() call; a typo in either would show
     * the wrong card or none.
     */
    private companion object {
        // Nombres de las tarjetas.
        const val VACIO = "vacio"
        const val INVENTARIO = "inventario"
        const val RODAL = "rodal"
        const val RESULTADOS = "resultados"
    }
}
