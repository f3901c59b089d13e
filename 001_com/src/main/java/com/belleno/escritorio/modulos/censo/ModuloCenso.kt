/*
 * Drives the census-inventory screen: a tree of inventories and their units on the left, and a
 * card panel on the right that switches between a welcome view, the inventory panel, the unit
 * panel and the results. Tree callbacks, the tree's popup menu and the panel buttons all lead into
 * private methods here. Each one collects input through dialogs, builds a changed inventory with
 * the extension functions at the end, stores it through InventariosCenso.actualizar and reopens
 * the returned copy. InventariosCenso.actual is the shared open inventory. componente() must run
 * first, because it creates the lateinit tree and panels that the other methods use.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.automatizacion.nombreDeArchivoCenso
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.ImportadorDeArchivos
import com.belleno.escritorio.cartostudio.ui.DialogosDeDatos
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.informes.InformeCensoPdf
import com.belleno.escritorio.proyecto.CensoArbol
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.LimiteDeUnidad
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.BorradoEnLote
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.DialogoDeImportacion
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.SeleccionEnLote
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.InventoryImport
import com.talbetec.data.importer.AnalisisImportacion

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Desktop
import java.awt.FlowLayout
import java.io.File
import java.util.Locale

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.ListSelectionModel
import javax.swing.SwingWorker
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Inventario por censo: todos los árboles de cada unidad, medidos uno por uno, sin muestra.
 *
 * Flujo: crear el inventario, añadir unidades, importar/anotar los árboles, revisar la
 * curva de altura y calcular.
 */
class ModuloCenso(private val estado: BarraEstado) : Modulo {

    override val id = "censo"
    override val titulo = "Inventario por censo"
    override val descripcion =
        "Todos los árboles medidos uno por uno, por unidades: importar y corregir, " +
        "curva de altura, tabla de la unidad y reparto por especie."
    override val grupo = Modulo.Grupo.PROYECTO

    /**
     * Holds the four views, which ir() switches by name; the names are the companion constants.
     */
    private val tarjetas = JPanel(CardLayout())
    /**
     * Internal so that code in the same module can reach it; the calculation worker is handed this
     * instance along with it.
     */
    internal val resultados = Resultados()
    /**
     * Created only inside componente(). Reading it earlier throws
     * UninitializedPropertyAccessException, which is why alMostrar checks componente before
     * touching it.
     */
    private lateinit var arbol: ArbolCenso
    private lateinit var panelInventario: PanelInventarioCenso
    private lateinit var panelRodal: PanelRodalCenso
    /**
     * Stays null until the first componente() call builds the view. It serves as the "already
     * built" flag and as the parent of every dialog, so dialogs shown before then get a null
     * parent.
     */
    internal var componente: JComponent? = null
    /**
     * Result of the last calculation, read by paraDocumento for the PDF and spreadsheet downloads.
     */
    internal var ultimoResultado: InventariosCenso.Resultado? = null
    /**
     * Kept as an id rather than an object, so paraDocumento can check that the inventory still
     * exists after deletions and pick up its latest saved copy.
     */
    internal var idUltimoInventario: String? = null
    /** El último cálculo lanzado; solo ese pinta sus resultados. */
    internal var calculoEnCurso: SwingWorker<*, *>? = null

    /** El almacén de las copias que se guardan antes de borrar inventarios. */
    private val ALMACEN = BorradoEnLote.Almacen(
        { File(InventariosCenso.rutaDelArchivo()) },
        { InventariosCenso.guardar() },
        { InventariosCenso.cargar() },
    )

    /** Valor de la lista para "no convertir: importar sin coordenadas". No es un SRID real. */
    private val SIN_COORDENADAS = 0

    /**
     * Builds the whole view once and returns the same component afterwards, because the run block
     * only executes while componente is null. Inventories are loaded from storage only when the
     * list is empty, so an already loaded list is not read again.
     */
    override fun componente(): JComponent = componente ?: run {
        if (InventariosCenso.lista.isEmpty()) InventariosCenso.cargar()

        // The tree reports three events: an inventory clicked, a unit clicked together with its
        // inventory, and a right-click whose popup must be filled. In the third, inv and r may be
        // null, and llenarMenu uses that to choose which menu to build.
        arbol = ArbolCenso(
            { abrirInventario(it) },
            { inv, r -> abrirRodal(inv, r) },
            { menu, inv, r -> llenarMenu(menu, inv, r) },
        )
        // Extra button placed with the tree; it runs the same creation flow as the welcome view's
        // button.
        arbol.anadirAccion(Boton("Nuevo inventario").apply {
            toolTipText = Idiomas.t("Crea un inventario por censo")
            addActionListener { nuevoInventario() }
        })
        // Batch selection is driven by four callbacks: how many rows are chosen, how many are
        // visible, select all, and delete the chosen ones. The selection listener below keeps its
        // state in step with the tree.
        val lote = SeleccionEnLote(
            { arbol.elegidos().size },
            { arbol.cuantosSeVen() },
            { arbol.elegirTodos() },
            { borrarVarios(arbol.elegidos()) },
        )
        arbol.anadirAccion(lote)
        arbol.alCambiarSeleccion { lote.actualizar() }

        // Panel callbacks, in order: edit data, new unit, import trees, height curve, calculate.
        // Each handler reads the open inventory itself when it runs, so the panel only has to
        // trigger it.
        panelInventario = PanelInventarioCenso(
            { editarInventario() },
            { nuevoRodal() },
            { importarEnInventario() },
            { verCurva() },
            { calcular() },
        )
        // Unit panel callbacks: edit, enter trees, import into this unit, delete. The handlers
        // read the unit and its inventory back from this panel.
        panelRodal = PanelRodalCenso(
            { editarRodal() },
            { anotarArboles() },
            { importarEnRodalAbierto() },
            { borrarRodal() },
        )

        // These card names must match those passed to ir(). CardLayout shows the first card added,
        // the welcome view, until ir() is called.
        tarjetas.add(vistaVacia(), VACIO)
        tarjetas.add(panelInventario, INVENTARIO)
        tarjetas.add(panelRodal, RODAL)
        tarjetas.add(vistaResultados(), RESULTADOS)

        // El árbol a la izquierda y lo demás a la derecha.
        val division = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, arbol, tarjetas).apply {
            // The tree starts 252 pixels wide. resizeWeight 0.0 gives all extra width to the card
            // side when the window grows.
            dividerLocation = 252
            resizeWeight = 0.0
            isContinuousLayout = true
            border = null
            dividerSize = 6
        }

        // The outer panel is stored in componente before the tree is refreshed and a row is
        // chosen. That way, any handler run by that selection already sees the built view.
        JPanel(BorderLayout()).apply {
            add(division, BorderLayout.CENTER)
        }.also { componente = it }.also {
            arbol.refrescar()
            val actual = InventariosCenso.actual
            // With an open inventory the tree selects it; with none, the welcome card is shown.
            if (actual != null) arbol.elegir(actual) else ir(VACIO)
        }
    }

    // ── Vistas ──────────────────────────────────────────────────────────

    private fun vistaVacia(): JPanel {
        // Welcome card, shown when no inventory exists or after every inventory has been deleted.
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            border = Tema.margen(80, 60, 60, 60)
            add(Tema.titulo("Todavía no hay ningún inventario por censo", 17f).apply {
                alignmentX = Component.LEFT_ALIGNMENT
            })
            add(Box.createVerticalStrut(10))
            // An HTML label, so the explicit line breaks in the text are kept.
            add(Etiqueta("<html>Un censo es el inventario en el que se recorre la unidad entera y se mide<br>" +
                "cada árbol aprovechable: especie, diámetro y, en una parte de ellos, altura.<br><br>" +
                "No hay muestra, así que no hay error de muestreo: lo que sale es la cuenta<br>" +
                "de lo que se midió. Es el inventario de un plan de manejo.<br><br>" +
                "Se organiza por UNIDADES, cada uno con su superficie, porque así se levanta<br>" +
                "y así se aprovecha. Si el trabajo entero es una sola unidad, con una basta.<br><br>" +
                "Los árboles se importan de Excel, CSV, TXT o DBF, o se teclean a mano.<br><br>" +
                "Crea uno y aparecerá aquí a la izquierda.</html>").apply {
                font = Tema.fuente(13f)
                foreground = Tema.TINTA_SUAVE
                alignmentX = Component.LEFT_ALIGNMENT
            })
            add(Box.createVerticalStrut(20))
            add(Boton("Nuevo inventario").apply {
                alignmentX = Component.LEFT_ALIGNMENT
                addActionListener { nuevoInventario() }
            })
            // The glue takes the spare height, so the text and button stay at the top.
            add(Box.createVerticalGlue())
        }
    }

    private fun vistaResultados(): JPanel {
        // Button bar above the results. Each button acts on the open inventory or on the last
        // calculated result.
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
            // Returns to the open inventory's summary card; it does nothing if no inventory is
            // open.
            add(botonCenso("Volver al inventario", "Cierra el informe y vuelve al resumen") {
                abierto()?.let { abrirInventario(it) }
            })
            // Recalculate simply runs calcular again, so it uses the inventory as it is stored
            // now.
            add(botonCenso("Recalcular", "Vuelve a calcular con los datos de ahora") { calcular() })
            add(botonCenso("Curva de altura", "El detalle de la curva con la que se estimaron alturas") { verCurva() })
            add(botonCenso("Descargar PDF", "Guarda el informe completo en un documento con formato APA") { descargarPdf() })
            add(botonCenso("Descargar Excel", "Todas las tablas del resultado, cada una en su hoja") { descargarExcel() })
            add(botonCenso("Publicar en el tablero", "Sube los volúmenes de este censo a tu cuenta para verlos en el tablero web") { publicarEnElTablero() })
        }
        return JPanel(BorderLayout()).apply {
            add(barra, BorderLayout.NORTH)
            add(resultados, BorderLayout.CENTER)
        }
    }

    // ── Navegación ──────────────────────────────────────────────────────

    private fun ir(vista: String) {
        (tarjetas.layout as CardLayout).show(tarjetas, vista)
    }

    /**
     * The open inventory is held by InventariosCenso, not here, so every action reads it at the
     * moment it runs.
     */
    private fun abierto(): CensoInventario? = InventariosCenso.actual

    /**
     * Marks the inventory as open, clears the unit panel so it no longer holds a unit from before,
     * then fills and shows the inventory card. Callers pass the saved copy returned after each
     * change.
     */
    private fun abrirInventario(inv: CensoInventario) {
        InventariosCenso.abrir(inv)
        panelRodal.olvidar()
        panelInventario.mostrar(inv)
        ir(INVENTARIO)
    }

    /**
     * Opens the parent inventory too, so that abierto() and the unit panel agree on which
     * inventory is current.
     */
    private fun abrirRodal(inv: CensoInventario, r: CensoRodal) {
        InventariosCenso.abrir(inv)
        panelRodal.mostrar(inv, r)
        ir(RODAL)
    }

    /**
     * Refreshes the tree, the status bar and the inventory panel. The unit panel is refreshed only
     * when it holds a unit, since after olvidar it has nothing to show.
     */
    private fun refrescarTodo() {
        arbol.refrescar()
        estado.refrescar()
        panelInventario.refrescar()
        if (panelRodal.rodalAbierto() != null) panelRodal.refrescar()
    }

    // ── Menú del árbol ──────────────────────────────────────────────────

    private fun llenarMenu(menu: JPopupMenu, inv: CensoInventario?, r: CensoRodal?) {
        // Three menus, chosen by what was right-clicked: a unit (inv and r both set), an inventory
        // (only inv), or empty space. A unit without its inventory falls to the last branch.
        when {
            inv != null && r != null -> {
                menu.add(item("Abrir unidad") { abrirRodal(inv, r) })
                // Each unit action opens the unit first, because editing, entering trees,
                // importing and deleting read the inventory and unit from the unit panel rather
                // than from the clicked row.
                menu.add(item("Anotar árboles") { abrirRodal(inv, r); anotarArboles() })
                menu.add(item("Datos de la unidad") { abrirRodal(inv, r); editarRodal() })
                menu.add(item("Importar árboles aquí") { abrirRodal(inv, r); importarEnRodalAbierto() })
                menu.add(item("Cargar coordenadas aquí") { abrirRodal(inv, r); cargarCoordenadas(inv, r) })
                menu.add(item("Asignar polígono de la unidad…") { abrirRodal(inv, r); asignarPoligono(inv, r) })
                // Removing a polygon is offered only when the unit already has one.
                if (r.tieneLimite) {
                    menu.add(item("Quitar polígono de la unidad") { abrirRodal(inv, r); quitarPoligono(inv, r) })
                }
                menu.addSeparator()
                menu.add(item("Borrar unidad") { abrirRodal(inv, r); borrarRodal() })
            }
            inv != null -> {
                menu.add(item("Abrir inventario") { abrirInventario(inv) })
                menu.add(item("Datos del inventario") { abrirInventario(inv); editarInventario() })
                menu.add(item("Nueva unidad") { abrirInventario(inv); nuevoRodal() })
                menu.add(item("Importar árboles") { abrirInventario(inv); importarEnInventario() })
                menu.add(item("Cargar coordenadas de los árboles") { abrirInventario(inv); cargarCoordenadas(inv, null) })
                menu.add(item("Asignar polígonos a las unidades…") { abrirInventario(inv); asignarPoligonos(inv) })
                menu.add(item("Curva de altura") { abrirInventario(inv); verCurva() })
                menu.add(item("Calcular inventario") { abrirInventario(inv); calcular() })
                menu.addSeparator()
                // Deleting does not open the inventory first; borrarInventario receives it
                // directly.
                menu.add(item("Borrar inventario") { borrarInventario(inv) })

                // Batch entries use the rows chosen when the menu is built, and
                // BorradoEnLote.hayLote decides whether that count forms a batch. Deleting all is
                // offered whenever more than one inventory exists.
                val elegidos = arbol.elegidos()
                if (BorradoEnLote.hayLote(elegidos.size))
                    menu.add(item(BorradoEnLote.rotulo(elegidos.size)) { borrarVarios(elegidos) })
                val todos = InventariosCenso.lista.toList()
                if (todos.size > 1)
                    menu.add(item(BorradoEnLote.rotuloTodos(todos.size)) { borrarVarios(todos) })
            }
            else -> {
                menu.add(item("Nuevo inventario") { nuevoInventario() })
                val todos = InventariosCenso.lista.toList()
                // With no inventory at all, only the create entry appears.
                if (todos.isNotEmpty()) {
                    menu.addSeparator()
                    menu.add(item(BorradoEnLote.rotuloTodos(todos.size)) { borrarVarios(todos) })
                }
            }
        }
    }

    private fun item(texto: String, accion: () -> Unit): JMenuItem =
        JMenuItem(texto).apply { addActionListener { accion() } }


    // ── Inventario ──────────────────────────────────────────────────────

    private fun nuevoInventario() {
        // The card starts from an inventory with a blank name. A null return means the dialog was
        // cancelled, and nothing is created.
        val editado = FichaInventarioCenso.abrir(
            componente, CensoInventario(nombre = ""),
            "Nuevo inventario por censo", "Crear inventario") ?: return
        // nuevo creates the entry with its name. actualizar then copies the rest of the card over
        // it while keeping the new id, units and trees, through guardadoNuevoInventario.
        val inv = InventariosCenso.nuevo(editado.nombre)
        val guardado = InventariosCenso.actualizar(inv) { guardadoNuevoInventario(editado) }
        arbol.refrescar()
        // Opens the returned copy rather than inv, because the transform yields a new object.
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    private fun editarInventario() {
        // avisa returns Unit, so "return avisa(...)" shows the message and leaves the method in
        // one step.
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        val editado = FichaInventarioCenso.abrir(
            componente, inv, "Datos de ${EtiquetasCenso.nombre(inv)}", "Guardar") ?: return
        // The card's fields replace the stored ones, but the id, units and trees come from the
        // stored inventory, so editing never drops trees.
        val guardado = InventariosCenso.actualizar(inv) { guardadoEditarInventario(editado) }
        panelInventario.mostrar(guardado)
        refrescarTodo()
    }

    private fun borrarVarios(cuales: List<CensoInventario>) {
        // An empty list does nothing. Otherwise the user confirms by name before anything changes.
        if (cuales.isEmpty()) return
        if (!BorradoEnLote.confirmar(componente, cuales.map { EtiquetasCenso.nombre(it) })) return
        // Both panels drop what they hold before the deletion, so neither keeps showing a deleted
        // inventory.
        panelRodal.olvidar()
        panelInventario.olvidar()
        // conRespaldo gets the count, the backup store (file path plus the save and load actions),
        // the deletion itself and a final step. That step opens whichever inventory
        // InventariosCenso now reports as current, or shows the welcome card if none remains.
        BorradoEnLote.conRespaldo(
            componente, cuales.size, ALMACEN,
            { for (inv in cuales) InventariosCenso.borrar(inv) },
            {
                arbol.refrescar()
                val siguiente = InventariosCenso.actual
                if (siguiente != null) { abrirInventario(siguiente); arbol.elegir(siguiente) } else ir(VACIO)
            },
        )
    }

    private fun borrarInventario(inv: CensoInventario) {
        // The question shows how much goes with the inventory, for example 3 units and 420 trees,
        // and says a copy is kept first.
        val confirma = JOptionPane.showConfirmDialog(componente,
            "Borrar \"${EtiquetasCenso.nombre(inv)}\" con sus ${inv.rodales.size} unidad(es) y ${inv.arboles.size} arbol(es)?" +
            System.lineSeparator() + "Antes de borrar se guarda una copia.",
            Idiomas.t("Borrar inventario"), JOptionPane.YES_NO_OPTION)
        // Any answer other than Yes, including closing the dialog, cancels the deletion.
        if (confirma != JOptionPane.YES_OPTION) return
        panelRodal.olvidar()
        panelInventario.olvidar()
        BorradoEnLote.conRespaldo(
            componente, 1, ALMACEN,
            { InventariosCenso.borrar(inv) },
            {
                arbol.refrescar()
                val siguiente = InventariosCenso.actual
                if (siguiente != null) { abrirInventario(siguiente); arbol.elegir(siguiente) } else ir(VACIO)
            },
        )
    }

    // ── Rodales ─────────────────────────────────────────────────────────

    private fun nuevoRodal() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // The proposed name counts the existing units: with 3 units, the draft is called Unidad 4.
        // The dialog also receives the names already taken.
        val borrador = CensoRodal(nombre = "Unidad ${inv.rodales.size + 1}")
        val nuevo = FichaRodal.abrir(componente, borrador, "Nueva unidad", "Crear unidad",
            inv.rodales.map { it.nombre }) ?: return
        // The new unit is appended. Its panel then opens it, and the tree selects it by id.
        val guardado = InventariosCenso.actualizar(inv) { guardadoNuevoRodal(nuevo) }
        abrirRodal(guardado, nuevo)
        arbol.elegirRodal(nuevo.id)
    }

    private fun editarRodal() {
        // Reads the unit from the unit panel, not from the tree, so it acts on the unit that was
        // last opened.
        val inv = panelRodal.inventarioAbierto() ?: return avisa("Abre antes una unidad.")
        val r = panelRodal.rodalAbierto() ?: return avisa("Abre antes una unidad.")
        // Only the other units' names are passed, so keeping this unit's own name is accepted.
        val editado = FichaRodal.abrir(componente, r,
            "Datos de ${EtiquetasCenso.nombre(r)}", "Guardar",
            inv.rodales.filter { it.id != r.id }.map { it.nombre }) ?: return
        // guardadoEditarRodal swaps in the unit with the same id, and abrirRodal then receives the
        // edited unit rather than the older r.
        val guardado = InventariosCenso.actualizar(inv) { guardadoEditarRodal(editado) }
        abrirRodal(guardado, editado)
        refrescarTodo()
    }

    private fun borrarRodal() {
        val inv = panelRodal.inventarioAbierto() ?: return avisa("Abre antes una unidad.")
        val r = panelRodal.rodalAbierto() ?: return avisa("Abre antes una unidad.")
        // No se puede dejar el inventario sin ninguna unidad: sus árboles se quedarían sin sitio.
        if (inv.rodales.size <= 1) {
            // With 1 unit or fewer, the deletion stops here; with 2 it goes on and leaves 1.
            avisa("Esta es la única unidad del inventario y no se puede borrar: sus árboles se quedarían sin sitio." +
                System.lineSeparator() + System.lineSeparator() +
                "Para empezar de cero, borra el inventario entero desde el menú del árbol.")
            return
        }
        // Counted before asking, so the question can say how many trees go with the unit.
        val sus = inv.arbolesDe(r).size
        val confirma = JOptionPane.showConfirmDialog(componente,
            "Borrar ${EtiquetasCenso.nombre(r)} con sus $sus arbol(es)?",
            Idiomas.t("Borrar unidad"), JOptionPane.YES_NO_OPTION)
        if (confirma != JOptionPane.YES_OPTION) return
        // The unit and every tree whose rodalId matches it are removed together. The inventory
        // card is shown afterwards, since the unit no longer exists.
        val guardado = InventariosCenso.actualizar(inv) { guardadoBorrarRodal(r) }
        panelRodal.olvidar()
        abrirInventario(guardado)
        arbol.elegir(guardado)
    }

    private fun anotarArboles() {
        val inv = panelRodal.inventarioAbierto() ?: return avisa("Abre antes una unidad.")
        val r = panelRodal.rodalAbierto() ?: return avisa("Abre antes una unidad.")
        // The window receives the unit's name, id and area, the inventory's general defect
        // percentage, and only this unit's trees. A null return means cancelled.
        val nuevos = VentanaArbolesCenso.abrir(
            componente,
            EtiquetasCenso.nombre(r),
            r.id,
            r.areaHa,
            inv.defectoGeneralPct,
            inv.arbolesDe(r),
        ) ?: return
        // The returned list replaces this unit's trees entirely, so an empty list clears them;
        // trees of other units stay as they were.
        val guardado = InventariosCenso.actualizar(inv) { guardadoAnotarArboles(nuevos, r) }
        abrirRodal(guardado, r)
        refrescarTodo()
    }

    private fun importarEnInventario() {
        // From the inventory card, the target unit has to be chosen first, and cancelling that
        // choice cancels the import.
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        val rodal = elegirRodal(inv) ?: return
        importarEn(inv, rodal)
    }

    private fun importarEnRodalAbierto() {
        val inv = panelRodal.inventarioAbierto() ?: return avisa("Abre antes una unidad.")
        val rodal = panelRodal.rodalAbierto() ?: return avisa("Abre antes una unidad.")
        importarEn(inv, rodal)
    }

    private fun elegirRodal(inv: CensoInventario): CensoRodal? {
        // With exactly one unit, it is used without asking. Otherwise the user picks a display
        // name, and the unit is looked up again by that name.
        if (inv.rodales.size == 1) return inv.rodales.first()
        val nombres = inv.rodales.map { EtiquetasCenso.nombre(it) }.toTypedArray()
        val eleccion = JOptionPane.showInputDialog(componente,
            Idiomas.t("A que unidad van los árboles que se importen?"),
            Idiomas.t("Elegir unidad"),
            JOptionPane.QUESTION_MESSAGE, null, nombres, nombres.firstOrNull())
            // as? String turns a cancelled dialog (null) into a null return.
            as? String ?: return null
        return inv.rodales.firstOrNull { EtiquetasCenso.nombre(it) == eleccion }
    }

    private fun importarEn(inv: CensoInventario, rodal: CensoRodal) {
        // The chooser starts in the last folder used, and after a choice it stores that file's
        // folder for next time.
        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Importar árboles en ") + EtiquetasCenso.nombre(rodal)
            fileFilter = FileNameExtensionFilter(
                "Inventarios (xlsx, csv, txt, dbf)",
                *InventariosCenso.extensiones.toTypedArray())
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showOpenDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val archivo = selector.selectedFile
        archivo.parentFile?.let(Preferencias::guardarUltimaCarpeta)

        // Reading and analysis run inside runCatching, so a read or parse error ends in the "could
        // not read" message instead of propagating.
        runCatching { InventoryImport.analizar(archivo.readBytes(), archivo.name) }.fold(
            onSuccess = { analisis ->
                val revisado = DialogoDeImportacion.abrir(componente,
                    "Importar árboles del censo", analisis,
                    AjustarImportacion(rodal, this)) ?: return
                // La primera conversión, sin CRS, solo cuenta las filas con X/Y sin sistema:
                // si hay alguna, se pregunta el sistema y la conversión real se hace con él.
                val previo = InventoryImport.materializar(revisado)
                val sistema: Int? = if (previo.coordenadas.xySinSistema > 0) {
                    // Asked only when at least one row has X/Y without a system. Cancelling stops
                    // the import, and the no-convert option is allowed here.
                    val elegido = elegirSistemaXY(previo.coordenadas.xySinSistema,
                        permitirSinCoordenadas = true) ?: return
                    // The no-convert choice, 0, becomes a null system, so the second
                    // materialization runs without an override, just like the first.
                    if (elegido != SIN_COORDENADAS) elegido else null
                } else null
                val leidos = InventoryImport.materializar(revisado, crsOverride = sistema).arboles
                runCatching { InventariosCenso.importarRevisado(inv, rodal, leidos, archivo) }
                    .onSuccess { cuantos ->
                        // Se vuelve a leer de la lista, ya guardado.
                        val actualizado = InventariosCenso.lista.firstOrNull { it.id == inv.id } ?: inv
                        // Opens the inventory re-read by id after the import, falling back to the
                        // old object if it is no longer in the list.
                        abrirRodal(actualizado, rodal)
                        refrescarTodo()
                        arbol.elegirRodal(rodal.id)
                        // Counts only trees that came with both latitude and longitude.
                        val conPosicion = leidos.count { it.lat != null && it.lon != null }
                        JOptionPane.showMessageDialog(componente,
                            Idiomas.t("Se importaron") + " $cuantos " + Idiomas.t(if (cuantos == 1) "árbol" else "árboles") +
                                " ${Idiomas.t("de")} ${archivo.name} ${Idiomas.t("en")} ${EtiquetasCenso.nombre(rodal)}." +
                                System.lineSeparator() + System.lineSeparator() +
                                Idiomas.conValores("%s de ellos con coordenadas para el mapa.", conPosicion) +
                                System.lineSeparator() + System.lineSeparator() +
                                Idiomas.t("Se añadieron a los que ya había; no se sustituyó nada."),
                            Idiomas.t("Importar árboles"), JOptionPane.INFORMATION_MESSAGE)
                    }
                    .onFailure { e ->
                        JOptionPane.showMessageDialog(componente,
                            Idiomas.t("No se pudo importar.") + System.lineSeparator() + System.lineSeparator() + (e.message ?: ""),
                            Idiomas.t("Error al importar"), JOptionPane.ERROR_MESSAGE)
                    }
            },
            onFailure = { e ->
                JOptionPane.showMessageDialog(componente,
                    Idiomas.t("No se pudo leer el archivo.") + System.lineSeparator() + System.lineSeparator() + (e.message ?: ""),
                    Idiomas.t("Error al importar"), JOptionPane.ERROR_MESSAGE)
            },
        )
    }

    // ── Curva de altura ────────────────────────────────────────────────

    private fun verCurva() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // The curve window receives the whole open inventory.
        VentanaCurvaAltura.abrir(componente, inv)
    }

    // ── Cálculo ────────────────────────────────────────────────────────

    private fun calcular() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // Everything faltaParaCalcular reports is shown at once, separated by blank lines. An
        // empty list means the inventory is ready.
        val falta = InventariosCenso.faltaParaCalcular(inv)
        if (falta.isNotEmpty()) {
            JOptionPane.showMessageDialog(componente,
                falta.joinToString(System.lineSeparator() + System.lineSeparator()),
                Idiomas.t("Falta algo para poder calcular"), JOptionPane.WARNING_MESSAGE)
            return
        }
        // Switches to the results and shows a calculating note before the worker starts, so the
        // card never shows the previous result during the run.
        ir(RESULTADOS)
        resultados.limpiar()
        resultados.nota("Calculando ${EtiquetasCenso.nombre(inv)}")

        // The worker is stored before execute(). As the field's comment says, only the latest
        // stored worker paints, so a second click overrides the first.
        CalcularInventario(inv, this).also { calculoEnCurso = it }.execute()
    }

    /** El último cálculo junto con su inventario, si ese inventario sigue en la lista. */
    private fun paraDocumento(): Pair<CensoInventario, InventariosCenso.Resultado>? {
        // Null when nothing has been calculated, or when that inventory has since been deleted.
        // The inventory is taken fresh from the list by id.
        val r = ultimoResultado ?: return null
        val id = idUltimoInventario ?: return null
        val inv = InventariosCenso.lista.firstOrNull { it.id == id } ?: return null
        return inv to r
    }

    // ── PDF ────────────────────────────────────────────────────────────

    private fun descargarPdf() {
        // The PDF is gated behind the INFORME function, and this is checked before anything else.
        if (!Funciones.pedir(Funcion.INFORME, componente)) return
        val (inv, r) = paraDocumento() ?: return avisa("Calcula primero el inventario y después descarga el informe.")
        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el informe en PDF")
            selectedFile = File(nombreDeArchivo(inv) + ".pdf")
            fileFilter = FileNameExtensionFilter("Documento PDF", "pdf")
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        var destino = selector.selectedFile
        // Adds .pdf when it is missing, compared case-insensitively: "Informe.PDF" stays as it is,
        // and "Informe" becomes "Informe.pdf".
        if (!destino.name.lowercase().endsWith(".pdf")) destino = File(destino.absolutePath + ".pdf")
        destino.parentFile?.let(Preferencias::guardarUltimaCarpeta)

        // Only the result goes to the PDF generator; the inventory served just for the suggested
        // file name.
        runCatching { InformeCensoPdf.generar(destino, r) }.fold(
            onSuccess = { ofrecerAbrir(destino, "Informe en PDF", "el lector de PDF") },
            onFailure = {
                JOptionPane.showMessageDialog(componente,
                    "No se pudo guardar el informe." + System.lineSeparator() + System.lineSeparator() +
                    (it.message ?: "").ifBlank { "Comprueba que la carpeta se puede escribir." },
                    Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE)
            },
        )
    }

    // ── Coordenadas de los árboles ─────────────────────────────────────

    /** Mensajes sobre las coordenadas del archivo; con [conConteo] a false no se dice
     *  cuántos árboles las traen. */
    internal fun lineasDeCoordenadas(c: InventoryImport.ResumenDeCoordenadas, conConteo: Boolean = true): List<String> {
        // Builds lines from the counts: for example, 120 with coordinates, 5 X/Y without a system
        // and 2 invalid give three lines. The "no coordinates" line appears only when all three
        // counts are zero, and the first two cases are skipped when conConteo is false.
        val lineas = mutableListOf<String>()
        if (conConteo) {
            when {
                c.conCoordenadas > 0 ->
                    lineas += Idiomas.conValores("%s árboles con coordenadas para el mapa.", c.conCoordenadas)
                c.xySinSistema == 0 && c.invalidas == 0 ->
                    lineas += Idiomas.t("El archivo no trae coordenadas: estos árboles no saldrán en el mapa.")
            }
        }
        if (c.xySinSistema > 0)
            lineas += Idiomas.conValores("%s filas traen X/Y sin decir el sistema: se preguntará al importar.", c.xySinSistema)
        if (c.invalidas > 0)
            lineas += Idiomas.conValores("%s filas traen coordenadas imposibles (zona equivocada o columnas cambiadas): entran sin posición.", c.invalidas)
        return lineas
    }

    /**
     * Pregunta el sistema de las coordenadas X/Y; la respuesta queda para la siguiente vez.
     *
     * null = cancelado; con [permitirSinCoordenadas] a false se quita la opción "no convertir".
     */
    private fun elegirSistemaXY(filas: Int, permitirSinCoordenadas: Boolean): Int? {
        // Each option pairs the numeric code passed on as crsOverride with its label. The user
        // sees the translated labels, and the code is what gets returned.
        val opciones = mutableListOf(
            32616 to "WGS 84 / UTM zona 16 N (la mayor parte de Honduras)",
            32617 to "WGS 84 / UTM zona 17 N (oriente de Honduras)",
            26716 to "NAD27 / UTM zona 16 N (planos antiguos)",
            26717 to "NAD27 / UTM zona 17 N (planos antiguos)",
            32615 to "WGS 84 / UTM zona 15 N (occidente de Guatemala)",
            103598 to "GTM (Guatemala)",
        )
        // The 0 entry goes last, and only when it is allowed.
        if (permitirSinCoordenadas) opciones += SIN_COORDENADAS to "No convertir: importar sin coordenadas"

        val etiquetas = opciones.map { Idiomas.t(it.second) }.toTypedArray()
        val recordado = Preferencias.texto("censo.sistema.xy")?.toIntOrNull()
        // Preselects the remembered code. When nothing is remembered, or the code is not in the
        // list, indexOfFirst gives -1 and coerceAtLeast(0) falls back to the first option.
        val porDefecto = opciones.indexOfFirst { recordado == it.first }.coerceAtLeast(0)

        val eleccion = JOptionPane.showInputDialog(componente,
            Idiomas.conValores("%s filas traen X/Y sin decir en qué sistema están. ¿En cuál están?", filas) +
                System.lineSeparator() + System.lineSeparator() +
                Idiomas.t("Si no lo sabes, pregúntalo a quien levantó los datos: una zona equivocada pone los árboles a cientos de kilómetros."),
            Idiomas.t("Sistema de las coordenadas"),
            JOptionPane.QUESTION_MESSAGE, null, etiquetas, etiquetas[porDefecto]
        ) as? String ?: return null
        // The chosen label is mapped back by position, since labels and options were built in the
        // same order.
        val elegido = opciones[etiquetas.indexOf(eleccion)].first
        // The no-convert choice is never remembered, so the next dialog still preselects a real
        // system.
        if (elegido != SIN_COORDENADAS) Preferencias.guardarTexto("censo.sistema.xy", elegido.toString())
        return elegido
    }

    /**
     * Reparte las posiciones de un archivo entre los árboles que ya están en el censo.
     *
     * Con [rodal] los números se buscan solo en esa unidad; sin [rodal], en todo el inventario.
     */
    private fun cargarCoordenadas(inv: CensoInventario, rodal: CensoRodal?) {
        val titulo = Idiomas.t("Cargar coordenadas de los árboles")
        val selector = JFileChooser().apply {
            dialogTitle = titulo
            fileFilter = FileNameExtensionFilter(
                "Inventarios (xlsx, csv, txt, dbf)",
                *InventariosCenso.extensiones.toTypedArray())
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showOpenDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val archivo = selector.selectedFile
        archivo.parentFile?.let(Preferencias::guardarUltimaCarpeta)

        // Same chooser, analysis and review steps as the tree import. Here the system dialog has
        // no no-convert option, and cancelling it cancels the whole load. After the positions are
        // read, the inventory is re-read by id, and the question about replacing existing
        // coordinates only chooses between replacing and keeping them.
        runCatching { InventoryImport.analizarPosiciones(archivo.readBytes(), archivo.name) }.fold(
            onSuccess = { analisis ->
                val dondeSeBuscan = if (rodal != null)
                    Idiomas.conValores("Los números se buscan en la unidad «%s».", EtiquetasCenso.nombre(rodal))
                else Idiomas.t("Los números se buscan en todo el inventario; si el archivo trae la unidad, también se usa.")

                val revisado = DialogoDeImportacion.abrir(componente,
                    "Cargar coordenadas de los árboles", analisis,
                    AjustarCoordenadas(dondeSeBuscan, this)) ?: return
                // El sistema de las X/Y se mira sobre el análisis ya revisado.
                val previo = InventoryImport.posiciones(revisado)
                val sistema: Int? = if (previo.coordenadas.xySinSistema > 0)
                    elegirSistemaXY(previo.coordenadas.xySinSistema, permitirSinCoordenadas = false) ?: return
                else null
                val leidas = InventoryImport.posiciones(revisado, crsOverride = sistema)
                if (leidas.posiciones.isEmpty()) {
                    // Stops when no usable position remains after the system has been applied.
                    avisa("El archivo no trae ninguna posición que se pueda usar.")
                    return
                }

                val actual = InventariosCenso.lista.firstOrNull { it.id == inv.id } ?: inv
                val yaTienen = actual.arboles.count { it.tieneCoordenadas && (rodal == null || it.rodalId == rodal.id) }
                // Si ya hay coordenadas, se pregunta si se reemplazan; decir que no no cancela la carga.
                val reemplazar = yaTienen > 0 && JOptionPane.showConfirmDialog(componente,
                    Idiomas.conValores("%s árboles ya tienen coordenadas. ¿Reemplazarlas por las del archivo?", yaTienen),
                    titulo, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION

                val (guardado, c) = InventariosCenso.ponerCoordenadas(actual, leidas.posiciones, rodal?.id, reemplazar)
                if (rodal != null) abrirRodal(guardado, rodal) else abrirInventario(guardado)
                refrescarTodo()

                JOptionPane.showMessageDialog(componente, mensajeDeCarga(guardado, c),
                    titulo, JOptionPane.INFORMATION_MESSAGE)
            },
            onFailure = { e ->
                JOptionPane.showMessageDialog(componente,
                    Idiomas.t("No se pudo leer el archivo.") + System.lineSeparator() + System.lineSeparator() + (e.message ?: ""),
                    titulo, JOptionPane.ERROR_MESSAGE)
            },
        )
    }

    /**
     * Joins the report parts with blank lines. Every middle part whose count is zero is left out,
     * while the first and last lines always appear.
     */
    private fun mensajeDeCarga(inv: CensoInventario, c: InventariosCenso.CargaDeCoordenadas): String {
        // Shows at most 15 numbers: a list of 20 prints the first 15 followed by an ellipsis.
        fun lista(numeros: List<Int>): String =
            numeros.take(15).joinToString(", ") + if (numeros.size > 15) "…" else ""

        val salto = System.lineSeparator() + System.lineSeparator()
        val lineas = mutableListOf<String>()
        lineas += Idiomas.conValores("Se pusieron coordenadas a %s árboles.", c.puestas)
        if (c.cambiadas > 0) lineas += Idiomas.conValores("Se cambiaron las de %s árboles que ya tenían.", c.cambiadas)
        if (c.yaTenian > 0) lineas += Idiomas.conValores("%s árboles ya tenían y se dejaron como estaban.", c.yaTenian)
        if (c.sinArbol.isNotEmpty())
            lineas += Idiomas.conValores("%s números del archivo no están en el censo: %s.",
                c.sinArbol.size, lista(c.sinArbol))
        if (c.ambiguos.isNotEmpty())
            lineas += Idiomas.conValores("%s números están en varias unidades y el archivo no dice cuál: %s. Cárgalos desde la unidad, con «Cargar coordenadas aquí».",
                c.ambiguos.size, lista(c.ambiguos))
        if (c.repetidos.isNotEmpty())
            lineas += Idiomas.conValores("%s números vienen repetidos con posiciones distintas y no se usaron: %s.",
                c.repetidos.size, lista(c.repetidos))
        // Counted over the whole saved inventory, even when the load was limited to one unit.
        val conCoordenadas = inv.arboles.count { it.tieneCoordenadas }
        lineas += Idiomas.conValores("Ahora %s de %s árboles del censo tienen coordenadas.", conCoordenadas, inv.arboles.size)
        return lineas.joinToString(salto)
    }

    // ── Polígonos: el límite de cada unidad ─────────────────────────────

    /**
     * Los polígonos disponibles para elegir: los de las capas de CartoStudio o los de un
     * archivo suelto. null si se cancela o no hay ninguno.
     */
    private fun poligonosDisponibles(titulo: String): List<LimiteDeUnidad.Candidato>? {
        // Library layers are read inside runCatching, and a failure counts as having no layers.
        // Only layers with at least one element of type "poligono" are offered.
        val enCartoStudio = runCatching { Biblioteca.capas() }.getOrElse { emptyList() }
            .filter { capa -> capa.elementos.any { it.tipo == "poligono" } }

        // With no such layer, the file dialog opens directly. Otherwise the user picks the source,
        // and closing that dialog yields null.
        val capas = if (enCartoStudio.isEmpty()) {
            leerPoligonos(titulo)
        } else {
            val desde = arrayOf(
                Idiomas.t("Desde un archivo (shapefile, KML, GeoJSON…)"),
                Idiomas.t("Desde una capa de CartoStudio"),
            )
            when (JOptionPane.showInputDialog(componente,
                Idiomas.t("¿De dónde sale el polígono?"), titulo,
                JOptionPane.QUESTION_MESSAGE, null, desde, desde[0])) {
                desde[0] -> leerPoligonos(titulo)
                desde[1] -> elegirCapa(enCartoStudio, titulo)
                else -> null
            }
        } ?: return null

        // Every polygon of every chosen layer becomes a candidate through
        // LimiteDeUnidad.candidatosDe.
        val candidatos = capas.flatMap(LimiteDeUnidad::candidatosDe)
        if (candidatos.isEmpty()) {
            avisa(Idiomas.t("Esa capa no trae ningún polígono. El límite de una unidad tiene que ser un polígono, no líneas ni puntos."))
            return null
        }
        return candidatos
    }

    /** Las extensiones de archivo que se ofrecen para leer polígonos. */
    private val FORMATOS_DE_LIMITE = listOf("shp", "zip", "kml", "kmz", "geojson", "json", "gpkg")

    /**
     * Lee un archivo GIS con polígonos. Si el archivo no dice su sistema de coordenadas,
     * se pregunta y se vuelve a leer con él.
     */
    private fun leerPoligonos(titulo: String): List<CapaCarto>? {
        val selector = JFileChooser().apply {
            dialogTitle = titulo
            fileFilter = FileNameExtensionFilter(Idiomas.t("Capas con polígonos (shp, zip, kml, kmz, geojson, gpkg)"), *FORMATOS_DE_LIMITE.toTypedArray())
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (selector.showOpenDialog(componente) != JFileChooser.APPROVE_OPTION) return null
        val archivo = selector.selectedFile
        archivo.parentFile?.let(Preferencias::guardarUltimaCarpeta)
        // A file without its coordinate system throws NecesitaSistema; the user then picks one,
        // and the file is read a second time with it. Any other failure, including one on that
        // second read, shows the error and returns null.
        return try {
            ImportadorDeArchivos.leer(archivo)
        } catch (e: ImportadorDeArchivos.NecesitaSistema) {
            // Without a built view there is no parent for the system dialog, so nothing is read.
            val sistema = DialogosDeDatos.elegirSistema(componente ?: return null, archivo.name, e.motivo) ?: return null
            runCatching { ImportadorDeArchivos.leer(archivo, sistema) }
                .getOrElse { return noSeLeyo(titulo, it) }
        } catch (e: Exception) {
            noSeLeyo(titulo, e)
        }
    }

    private fun elegirCapa(capas: List<CapaCarto>, titulo: String): List<CapaCarto>? {
        // Labels are numbered from 1 so that two layers with the same name still differ. The pick
        // is mapped back by its position in the label array.
        val etiquetas = capas.mapIndexed { i, c ->
            "${i + 1}. ${Idiomas.conValores("%s (%s polígonos)", c.nombre, c.elementos.count { it.tipo == "poligono" })}"
        }.toTypedArray()
        val eleccion = JOptionPane.showInputDialog(componente,
            Idiomas.t("¿Qué capa de CartoStudio trae el polígono?"), titulo,
            JOptionPane.QUESTION_MESSAGE, null, etiquetas, etiquetas.first()) as? String ?: return null
        return listOf(capas[etiquetas.indexOf(eleccion)])
    }

    /**
     * Always returns null, so callers can use the call itself as the result of a failed read.
     */
    private fun noSeLeyo(titulo: String, e: Throwable): List<CapaCarto>? {
        JOptionPane.showMessageDialog(componente,
            Idiomas.t("No se pudo leer el archivo.") + System.lineSeparator() + System.lineSeparator() +
            Idiomas.t(e.message ?: ""), titulo, JOptionPane.ERROR_MESSAGE)
        return null
    }

    /** De dónde salió el polígono: la capa y los nombres de sus partes. */
    private fun origenDe(poligonos: List<LimiteDeUnidad.Candidato>): String {
        // Gives the first candidate's layer and up to 3 distinct part names: parts A, B, A, C, D
        // give "layer · A, B, C…". The list must not be empty.
        val nombres = poligonos.map { it.nombre }.distinct()
        return poligonos.first().capa + " · " + nombres.take(3).joinToString(", ") +
            if (nombres.size > 3) "…" else ""
    }

    /**
     * Two decimals with comma thousands, in US format whatever the system locale: 1234.5 gives
     * 1,234.50.
     */
    private fun ha(v: Double): String = "%,.2f".format(Locale.US, v)

    /** Asigna a la unidad su polígono de límite, elegido entre los disponibles o entre [ya]. */
    private fun asignarPoligono(inv: CensoInventario, r: CensoRodal, ya: List<LimiteDeUnidad.Candidato>? = null) {
        val titulo = Idiomas.t("Polígono de la unidad")
        // Candidates passed in ya skip the source dialogs; asignarPoligonos uses this path when
        // the inventory has a single unit.
        val candidatos = ya ?: poligonosDisponibles(titulo) ?: return
        val nombre = EtiquetasCenso.nombre(r)

        val etiquetas = candidatos.map { it.etiqueta }.toTypedArray()
        // Multiple selection lets a unit be built from several parts. Up to 12 rows are visible at
        // once.
        val lista = JList(etiquetas).apply {
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
            visibleRowCount = minOf(12, candidatos.size)
            // De entrada, el polígono que casa con el nombre de la unidad.
            val suyo = candidatos.indexOfFirst { LimiteDeUnidad.coincide(r.nombre, it) }
            // Preselects the first candidate that matches the unit's name, or the first candidate
            // if none matches.
            selectedIndex = if (suyo >= 0) suyo else 0
        }
        // The box starts ticked only when the unit has no area yet, so an existing area is kept
        // unless the user asks otherwise.
        val usarArea = JCheckBox(
            if (r.areaHa > 0) Idiomas.conValores("Usar la superficie del polígono como la de la unidad (ahora tiene %s ha)", ha(r.areaHa))
            else Idiomas.t("Usar la superficie del polígono como la de la unidad (ahora no tiene)"),
            r.areaHa <= 0.0,
        )

        // The message array stacks the question, the hint, the list and the checkbox into one
        // dialog.
        val ok = JOptionPane.showConfirmDialog(componente, arrayOf<Any>(
            Idiomas.conValores("¿Cuál es el polígono de «%s»?", nombre),
            Idiomas.t("Si la unidad tiene varias partes, elígelas todas con Ctrl."),
            JScrollPane(lista),
            usarArea,
        ), titulo, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (ok != JOptionPane.OK_OPTION) return

        val elegidos = lista.selectedIndices.map { candidatos[it] }
        // OK with nothing selected does nothing.
        if (elegidos.isEmpty()) return
        // The selected parts are joined into one geometry string; a blank result means they do not
        // form a valid limit.
        val geometria = LimiteDeUnidad.unir(elegidos.map { it.geometria })
        if (geometria.isBlank()) return avisa(Idiomas.t("Esos polígonos no forman un límite válido."))

        val actual = InventariosCenso.lista.firstOrNull { it.id == inv.id } ?: inv

        // Se avisa, sin impedirlo, si más de la mitad de los árboles con posición quedan fuera.
        val (conPosicion, fuera) = InventariosCenso.fueraDelLimite(actual, r.id, geometria)
        // The warning needs strictly more than half: with 10 positioned trees, 6 outside warns and
        // 5 outside does not. With no positioned trees, there is no warning.
        if (conPosicion > 0 && fuera * 2 > conPosicion) {
            val siga = JOptionPane.showConfirmDialog(componente,
                Idiomas.conValores("%s de los %s árboles con coordenadas de «%s» quedan fuera de ese polígono. Puede ser el de otra unidad, o estar en otro sistema de coordenadas. ¿Asignarlo de todos modos?",
                    fuera, conPosicion, nombre),
                titulo, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
            if (siga != JOptionPane.YES_OPTION) return
        }

        // A map of one unit id to its new limit; the same call handles many units in
        // asignarPoligonos.
        val guardado = InventariosCenso.asignarLimites(actual, mapOf(
            r.id to InventariosCenso.LimiteNuevo(geometria, origenDe(elegidos)),
        ), usarArea.isSelected)
        // Uses the saved unit, so the area reported below is the one after a possible replacement.
        val rodal = guardado.rodales.firstOrNull { it.id == r.id } ?: r
        abrirRodal(guardado, rodal)
        refrescarTodo()

        val area = LimiteDeUnidad.areaHa(geometria)
        val lineas = mutableListOf<String>()
        lineas += Idiomas.conValores("Se asignó el polígono a «%s»: %s ha.", nombre, ha(area))
        // A kept area is mentioned only when it differs from the polygon's by more than 2%: for
        // 10.00 ha, a 10.15 ha polygon adds nothing and a 10.30 ha one adds the line.
        if (usarArea.isSelected) lineas += Idiomas.conValores("La superficie de la unidad pasó a %s ha.", ha(rodal.areaHa))
        else if (rodal.areaHa > 0 && kotlin.math.abs(rodal.areaHa - area) > rodal.areaHa * 0.02)
            lineas += Idiomas.conValores("La unidad sigue con su superficie de %s ha; la del polígono no se usó.", ha(rodal.areaHa))
        if (fuera > 0) lineas += Idiomas.conValores("%s de %s árboles con coordenadas quedan fuera del límite.", fuera, conPosicion)
        lineas += Idiomas.t("Al publicar el censo, el tablero lo dibuja hueco, solo la línea del límite, para que se vea el calor de dentro.")
        JOptionPane.showMessageDialog(componente, lineas.joinToString(System.lineSeparator() + System.lineSeparator()),
            titulo, JOptionPane.INFORMATION_MESSAGE)
    }

    private fun quitarPoligono(inv: CensoInventario, r: CensoRodal) {
        val titulo = Idiomas.t("Polígono de la unidad")
        // Removes only the limit; as the question tells the user, the area stays as it is.
        val ok = JOptionPane.showConfirmDialog(componente,
            Idiomas.conValores("¿Quitar el polígono de «%s»? La superficie de la unidad no cambia.", EtiquetasCenso.nombre(r)),
            titulo, JOptionPane.YES_NO_OPTION)
        if (ok != JOptionPane.YES_OPTION) return
        val actual = InventariosCenso.lista.firstOrNull { it.id == inv.id } ?: inv
        val guardado = InventariosCenso.quitarLimite(actual, r.id)
        val rodal = guardado.rodales.firstOrNull { it.id == r.id } ?: r
        abrirRodal(guardado, rodal)
        refrescarTodo()
    }

    /**
     * Asigna de una vez los polígonos de todas las unidades desde una capa, emparejados por
     * el nombre o el número de cada unidad.
     */
    private fun asignarPoligonos(inv: CensoInventario) {
        val titulo = Idiomas.t("Polígonos de las unidades")
        val candidatos = poligonosDisponibles(titulo) ?: return
        val actual = InventariosCenso.lista.firstOrNull { it.id == inv.id } ?: inv

        // Con una sola unidad no hay parejas que buscar.
        if (actual.rodales.size == 1) {
            // A single unit goes through the one-unit dialog with the candidates already loaded,
            // so the source is not asked a second time.
            asignarPoligono(actual, actual.rodales.first(), candidatos)
            return
        }

        // emparejar returns a map from unit id to its candidate; units without a match are simply
        // absent from it.
        val parejas = LimiteDeUnidad.emparejar(actual.rodales, candidatos)
        if (parejas.isEmpty()) {
            avisa(Idiomas.t("Ningún polígono casa con una unidad por su nombre o su número. Asígnalos uno por uno, con «Asignar polígono de la unidad…» en el menú de cada unidad."))
            return
        }

        // One preview line per unit. Matched units also show how many positioned trees would fall
        // outside the polygon.
        val lineas = actual.rodales.map { u ->
            val p = parejas[u.id]
            if (p == null) "${EtiquetasCenso.nombre(u)}  ←  ${Idiomas.t("sin polígono")}"
            else {
                val (conPosicion, fuera) = InventariosCenso.fueraDelLimite(actual, u.id, p.geometria)
                "${EtiquetasCenso.nombre(u)}  ←  ${p.etiqueta}" +
                    if (fuera > 0) "  ${Idiomas.conValores("(%s de %s árboles fuera)", fuera, conPosicion)}" else ""
            }
        }

        // Ticked by default only when every matched unit has no area yet.
        val usarArea = JCheckBox(
            Idiomas.t("Usar la superficie de cada polígono como la de su unidad"),
            parejas.keys.all { id -> actual.rodales.first { it.id == id }.areaHa <= 0.0 },
        )
        // A read-only text area showing at most 14 rows.
        val listaParejas = JTextArea(lineas.joinToString(System.lineSeparator())).apply { isEditable = false; rows = minOf(14, lineas.size); columns = 70 }
        val ok = JOptionPane.showConfirmDialog(componente, arrayOf<Any>(
            Idiomas.conValores("%s de %s unidades tienen su polígono en la capa:", parejas.size, actual.rodales.size),
            JScrollPane(listaParejas),
            usarArea,
        ), titulo, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (ok != JOptionPane.OK_OPTION) return

        // Each matched polygon becomes its own limit, and its origin names just that candidate.
        val guardado = InventariosCenso.asignarLimites(actual, parejas.mapValues {
            InventariosCenso.LimiteNuevo(it.value.geometria, origenDe(listOf(it.value)))
        }, usarArea.isSelected)
        abrirInventario(guardado)
        refrescarTodo()

        // Listed from the saved inventory, so units that already had a limit before this
        // assignment are not reported as missing.
        val sin = guardado.rodales.filter { !it.tieneLimite }
        val msg = mutableListOf<String>()
        msg += Idiomas.conValores("Se asignaron %s polígonos.", parejas.size)
        if (sin.isNotEmpty())
            msg += Idiomas.conValores("Siguen sin polígono: %s.", sin.joinToString(", ") { EtiquetasCenso.nombre(it) })
        msg += Idiomas.t("Al publicar el censo, el tablero lo dibuja hueco, solo la línea del límite, para que se vea el calor de dentro.")
        JOptionPane.showMessageDialog(componente, msg.joinToString(System.lineSeparator() + System.lineSeparator()),
            titulo, JOptionPane.INFORMATION_MESSAGE)
    }

    private fun publicarEnElTablero() {
        val inv = abierto() ?: return avisa("Abre antes un inventario.")
        // Publishing runs in its own worker on the open inventory, not on the last calculated
        // result.
        PublicarEnTablero(inv, this).execute()
    }

    /**
     * Same formatting as ha, but reachable from outside the class.
     */
    internal fun decimalesTablero(v: Double): String = "%,.2f".format(Locale.US, v)

    // ── Excel ──────────────────────────────────────────────────────────

    /** Cada tabla del resultado en su hoja. */
    private fun descargarExcel() {
        // The spreadsheet is gated behind the HOJA function, and this is checked first.
        if (!Funciones.pedir(Funcion.HOJA, componente)) return
        // Only the inventory is used: the export runs through the executor and names the inventory
        // by its display name.
        val (inv, _) = paraDocumento() ?: return avisa("Calcula primero el inventario y después descarga las tablas.")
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

        // The parameters go in a linked map, which keeps their insertion order.
        val resultado = Ejecutor.ejecutar("censo.excel", linkedMapOf(
            "inventario" to Valor.Texto(EtiquetasCenso.nombre(inv)),
            "destino" to Valor.Texto(destino.absolutePath),
        ))
        // A failure shows its message. Only a Bien result offers to open the file, so any other
        // result ends without a dialog.
        if (resultado is Resultado.Fallo) {
            JOptionPane.showMessageDialog(componente,
                "No se pudieron guardar las tablas." + System.lineSeparator() + System.lineSeparator() + resultado.mensaje,
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE)
            return
        }
        if (resultado is Resultado.Bien) ofrecerAbrir(destino, "Tablas en Excel", "Excel")
    }

    private fun ofrecerAbrir(destino: File, titulo: String, programa: String) {
        val abrir = JOptionPane.showConfirmDialog(componente,
            "Guardado en:" + System.lineSeparator() + destino.absolutePath +
                System.lineSeparator() + System.lineSeparator() + "Abrirlo ahora?",
            titulo, JOptionPane.YES_NO_OPTION)
        if (abrir == JOptionPane.YES_OPTION) {
            // Opening is wrapped, so if the desktop or an associated program is unavailable, the
            // user is told that the file was still saved.
            runCatching { Desktop.getDesktop().open(destino) }
                .onFailure { avisa("El archivo se guardó, pero no se pudo abrir $programa.") }
        }
    }

    private fun nombreDeArchivo(inv: CensoInventario) = nombreDeArchivoCenso(inv)

    // ── Varios ─────────────────────────────────────────────────────────

    override fun alMostrar() {
        // The tree is refreshed only once it exists; the status bar is refreshed every time.
        if (componente != null) arbol.refrescar()
        estado.refrescar()
    }

    private fun avisa(texto: String) {
        // A plain information dialog, parented to the view.
        JOptionPane.showMessageDialog(componente, texto)
    }

    /**
     * Card names shared by tarjetas.add and ir().
     */
    private companion object {
        const val VACIO = "vacio"
        const val INVENTARIO = "inventario"
        const val RODAL = "rodal"
        const val RESULTADOS = "resultados"
    }
}

/** Los datos de la ficha sobre el inventario guardado: conserva su id, sus unidades y sus árboles. */
private fun CensoInventario.guardadoEditarInventario(editado: CensoInventario): CensoInventario =
    editado.copy(id = id, rodales = rodales, arboles = arboles)

/** El inventario recién creado toma los datos de su ficha como en una edición. */
private fun CensoInventario.guardadoNuevoInventario(editado: CensoInventario): CensoInventario =
    guardadoEditarInventario(editado)

/** El inventario con una unidad más. */
private fun CensoInventario.guardadoNuevoRodal(nuevo: CensoRodal): CensoInventario =
    copy(rodales = rodales + nuevo)

/** El inventario con la unidad [editado] en lugar de la que tenía su mismo id. */
private fun CensoInventario.guardadoEditarRodal(editado: CensoRodal): CensoInventario =
    copy(rodales = rodales.map { if (it.id == editado.id) editado else it })

/** El inventario sin la unidad [r] ni sus árboles. */
private fun CensoInventario.guardadoBorrarRodal(r: CensoRodal): CensoInventario =
    copy(rodales = rodales.filterNot { it.id == r.id }, arboles = arboles.filterNot { it.rodalId == r.id })

/** Los árboles de la unidad [r] pasan a ser [nuevos]; los de las demás unidades no se tocan. */
private fun CensoInventario.guardadoAnotarArboles(nuevos: List<CensoArbol>, r: CensoRodal): CensoInventario =
    copy(arboles = arboles.filterNot { it.rodalId == r.id } + nuevos)
