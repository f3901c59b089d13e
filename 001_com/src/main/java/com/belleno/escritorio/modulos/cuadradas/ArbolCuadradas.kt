/*
 * Shows a side panel with a search header, a Swing tree of square-plot inventories whose child
 * rows are their plots sorted by number, and an optional footer of action controls. refrescar
 * rebuilds the whole tree from InventariosCuadrados.lista, filtered by the search text and by
 * Proyectos visibility, then restores expanded inventories and the selection by id. The recargando
 * flag mutes the internal selection listener while the tree is rebuilt or the selection is changed
 * from code. Choosing a row calls alElegirInventario or alElegirParcela, a popup trigger builds a
 * menu through alPedirMenu, and a viewport resize to a new width rebuilds the rows so the renderer
 * can re-wrap its two-line text.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FilaDeArbol
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.alEscribir
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * El árbol de la izquierda listando los inventarios de parcelas cuadradas, cada
 * uno con las parcelas que contiene debajo.
 */
class ArbolCuadradas(
    private val alElegirInventario: (SquarePlotInventory) -> Unit,
    private val alElegirParcela: (SquarePlotInventory, SquarePlotRecord) -> Unit,
    private val alPedirMenu: (JPopupMenu, SquarePlotInventory?, SquarePlotRecord?) -> Unit,
) : JPanel(BorderLayout()) {

    private val raiz = DefaultMutableTreeNode("Inventarios")
    private val modelo = DefaultTreeModel(raiz)
    private val arbol = JTree(modelo)
    private val busqueda = JTextField()
    private val rotulo = Etiqueta(" ")
    private val desplazamiento = JScrollPane(arbol)
    /**
     * True while refrescar, restaurar or limpiarSeleccion touch the selection, so the listener
     * below skips its callbacks; listeners added through alCambiarSeleccion do not check it.
     */
    private var recargando = false
    /**
     * Width the renderer last laid text out for; the viewport resize handler compares against it
     * to decide whether a rebuild is needed.
     */
    private var anchoPintado = 0

    /**
     * Wrapping the records lets the listener, menu and renderer tell the two kinds of row apart by
     * type; the plot wrapper also carries its inventory so callbacks receive both.
     */
    private class NodoInv(val inv: SquarePlotInventory)
    private class NodoPar(val inv: SquarePlotInventory, val parcela: SquarePlotRecord)

    init {
        /**
         * The rebuild is posted with invokeLater so it runs on the event thread whatever thread
         * reported the change.
         */
        Proyectos.alCambiar { SwingUtilities.invokeLater { refrescar() } }
        background = Tema.PANEL
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.LINEA)
        preferredSize = Dimension(252, 100)
        minimumSize = Dimension(200, 100)

        arbol.isRootVisible = false
        arbol.showsRootHandles = true
        arbol.rowHeight = 0   // las filas a dos líneas las decide el contenido, no el árbol
        arbol.background = Tema.PANEL
        arbol.border = Tema.margen(6, 6, 6, 6)
        /**
         * Discontiguous selection is what lets elegirTodos and elegidos work with several
         * inventories at once.
         */
        arbol.selectionModel.selectionMode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
        arbol.cellRenderer = Pintor()
        /**
         * Zero disables click-to-toggle, so rows expand through selection handling rather than
         * double clicks.
         */
        arbol.toggleClickCount = 0

        arbol.addTreeSelectionListener {
            if (recargando) return@addTreeSelectionListener
            val dato = (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject
                ?: return@addTreeSelectionListener
            when (dato) {
                is NodoInv -> {
                    // Selecting an inventory also opens it, so its plots show without a separate
                    // click.
                    arbol.expandPath(TreePath((arbol.lastSelectedPathComponent as DefaultMutableTreeNode).path))
                    alElegirInventario(dato.inv)
                }
                is NodoPar -> alElegirParcela(dato.inv, dato.parcela)
            }
        }

        arbol.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = quizaMenu(e)
            override fun mouseReleased(e: MouseEvent) = quizaMenu(e)
            private fun quizaMenu(e: MouseEvent) {
                // Both press and release call this because platforms differ on which of the two
                // events is the popup trigger.
                if (!e.isPopupTrigger) return
                val fila = arbol.getRowForLocation(e.x, e.y)
                // A right click on an unselected row selects it first, which fires the selection
                // callbacks; on a selected row the existing multi-selection is kept. Off any row,
                // fila is -1 and the menu uses whatever is already selected, or null and null if
                // nothing is.
                if (fila >= 0 && !arbol.isRowSelected(fila)) arbol.setSelectionRow(fila)
                val dato = (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject
                val menu = JPopupMenu()
                when (dato) {
                    is NodoInv -> alPedirMenu(menu, dato.inv, null)
                    is NodoPar -> alPedirMenu(menu, dato.inv, dato.parcela)
                    else -> alPedirMenu(menu, null, null)
                }
                // Callers may add nothing for a given row, and an empty menu is not shown.
                if (menu.componentCount > 0) menu.show(arbol, e.x, e.y)
            }
        })

        add(cabecera(), BorderLayout.NORTH)
        desplazamiento.border = null
        desplazamiento.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        desplazamiento.viewport.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // Only a real width change triggers a rebuild; height-only resizes leave the rows
                // as they are.
                if (FilaDeArbol.anchoDisponible(desplazamiento) != anchoPintado) {
                    SwingUtilities.invokeLater { refrescar() }
                }
            }
        })
        add(desplazamiento, BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel {
        val panel = JPanel(BorderLayout())
        panel.background = Tema.PANEL
        panel.border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(12, 12, 10, 12))

        val titulo = Etiqueta("PARCELAS CUADRADAS")
        titulo.font = Tema.fuente(11f, true)
        titulo.foreground = Tema.TINTA_SUAVE

        rotulo.font = Tema.fuente(11.5f)
        rotulo.foreground = Tema.TINTA_SUAVE

        val arriba = JPanel(BorderLayout())
        arriba.background = Tema.PANEL
        arriba.add(titulo, BorderLayout.NORTH)
        arriba.add(rotulo, BorderLayout.CENTER)

        busqueda.toolTipText = Idiomas.t("Filtra por nombre, estrato, sitio, técnico o especie")
        busqueda.putClientProperty("JTextField.placeholderText", "Buscar")
        busqueda.preferredSize = Dimension(120, 27)
        // Every edit to the search text rebuilds the tree with the new filter.
        busqueda.document.addDocumentListener(alEscribir { refrescar() })

        val fila = JPanel(BorderLayout(6, 0))
        fila.background = Tema.PANEL
        fila.border = Tema.margen(8, 0, 0, 0)
        fila.add(busqueda, BorderLayout.CENTER)

        panel.add(arriba, BorderLayout.NORTH)
        panel.add(fila, BorderLayout.CENTER)
        return panel
    }

    private var pie: JPanel? = null

    fun anadirAccion(control: java.awt.Component) {
        // The footer is created and docked at the bottom on the first call only; later calls reuse
        // it.
        val actual = pie ?: JPanel(FlujoQueEnvuelve(0, 6, 8)).also {
            it.background = Tema.PANEL
            it.border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(0, 8, 0, 8))
            add(it, BorderLayout.SOUTH); pie = it
        }
        actual.add(control); actual.revalidate()
    }

    fun elegirTodos() {
        // Only top-level inventory rows are selected, and only those that survive the current
        // filter.
        val caminos = (0 until raiz.childCount).map { TreePath((raiz.getChildAt(it) as DefaultMutableTreeNode).path) }
        if (caminos.isNotEmpty()) arbol.selectionPaths = caminos.toTypedArray()
    }

    /**
     * Counts inventories shown after filtering, not the total in the store.
     */
    fun cuantosSeVen(): Int = raiz.childCount
    fun alCambiarSeleccion(oyente: () -> Unit) { arbol.addTreeSelectionListener { oyente() } }

    fun elegidos(): List<SquarePlotInventory> = (arbol.selectionPaths ?: emptyArray())
        .mapNotNull { (it.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? NodoInv }
        .map { it.inv }

    /**
     * Expanded ids and the selection must be captured before removeAllChildren, because the old
     * nodes are discarded and are matched back to new ones by id.
     */
    fun refrescar() {
        val filtro = busqueda.text ?: ""
        val desplegados = idsDesplegados()
        val elegido = seleccion()
        val anteriores = (arbol.selectionPaths ?: emptyArray()).mapNotNull {
            (it.lastPathComponent as? DefaultMutableTreeNode)?.userObject
        }
        recargando = true
        raiz.removeAllChildren()
        val visibles = InventariosCuadrados.lista.filter {
            EtiquetasCuadradas.coincide(it, filtro) && Proyectos.seVe(Proyectos.ref("cuadradas", it.id))
        }
        for (inv in visibles) {
            val nodoInv = DefaultMutableTreeNode(NodoInv(inv))
            inv.plots.sortedBy { it.number }.forEach { nodoInv.add(DefaultMutableTreeNode(NodoPar(inv, it))) }
            raiz.add(nodoInv)
        }
        modelo.reload()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            val inv = (nodo.userObject as NodoInv).inv
            // With a non-blank filter every inventory is opened so matching plots are visible;
            // otherwise only those open before the rebuild are.
            if (filtro.isNotBlank() || inv.id in desplegados) arbol.expandPath(TreePath(nodo.path))
        }
        recargando = false
        val total = InventariosCuadrados.lista.size
        // For example, 5 inventories in total with 3 passing the filter shows "3 de 5".
        rotulo.text = when {
            total == 0 -> "todavía no hay ninguno"
            visibles.size == total -> "$total en total"
            else -> "${visibles.size} de $total"
        }
        // The previous lead row is restored last so it becomes the last selected path again; rows
        // that no longer exist are dropped silently.
        anteriores.filter { it !== elegido }.forEach { restaurar(it) }
        if (elegido != null) restaurar(elegido)
    }

    private fun idsDesplegados(): Set<String> {
        val salida = LinkedHashSet<String>()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            // Ids are collected instead of nodes because refrescar replaces every node.
            if (arbol.isExpanded(TreePath(nodo.path))) salida.add((nodo.userObject as NodoInv).inv.id)
        }
        return salida
    }

    private fun seleccion(): Any? = (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject

    private fun restaurar(anterior: Any) {
        // The flag keeps restoring a row from re-running the inventory or plot callbacks.
        recargando = true
        when (anterior) {
            is NodoInv -> nodoDe(anterior.inv.id)?.let { arbol.addSelectionPath(TreePath(it.path)) }
            is NodoPar -> nodoDeParcela(anterior.parcela.id)?.let { arbol.addSelectionPath(TreePath(it.path)) }
        }
        recargando = false
    }

    private fun nodoDe(idInventario: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if ((nodo.userObject as NodoInv).inv.id == idInventario) return nodo
        }
        return null
    }

    /**
     * Searches plots across all visible inventories and returns the first one whose id matches, or
     * null if the plot is filtered out.
     */
    private fun nodoDeParcela(idParcela: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val invNodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            for (j in 0 until invNodo.childCount) {
                val nodo = invNodo.getChildAt(j) as DefaultMutableTreeNode
                if ((nodo.userObject as NodoPar).parcela.id == idParcela) return nodo
            }
        }
        return null
    }

    fun elegir(inv: SquarePlotInventory) {
        // Rebuilding first makes the lookup see current data; if the inventory is hidden by the
        // filter or by Proyectos, nothing is selected.
        refrescar()
        val nodo = nodoDe(inv.id) ?: return
        arbol.expandPath(TreePath(nodo.path))
        // The old selection is cleared quietly, so only the following setSelectionPath fires the
        // callback, once, for this inventory.
        limpiarSeleccion()
        arbol.selectionPath = TreePath(nodo.path)
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    fun elegirParcela(idParcela: String) {
        refrescar()
        val nodo = nodoDeParcela(idParcela) ?: return
        // Replacing the selection fires alElegirParcela; scrollPathToVisible also opens the parent
        // inventory if it is collapsed.
        arbol.selectionPath = TreePath(nodo.path)
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    fun limpiarSeleccion() { recargando = true; arbol.clearSelection(); recargando = false }

    /** Pinta cada nombre encima de su línea de datos. */
    private inner class Pintor : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            t: JTree, valor: Any?, sel: Boolean, exp: Boolean, hoja: Boolean, fila: Int, foco: Boolean,
        ): java.awt.Component {
            // The superclass call sets the default selection and focus state; text and icon are
            // then replaced for the two row kinds.
            super.getTreeCellRendererComponent(t, valor, sel, exp, hoja, fila, foco)
            val dato = (valor as? DefaultMutableTreeNode)?.userObject
            val tinta = if (sel) Color.WHITE else Tema.TINTA
            val suave = if (sel) Color(0xE0, 0xD5, 0xC8) else Tema.TINTA_SUAVE
            val ancho = FilaDeArbol.anchoDisponible(desplazamiento)
            // Recording the width here is what the viewport resize check compares against.
            anchoPintado = ancho

            when (dato) {
                is NodoInv -> {
                    icon = FilaDeArbol.Barra(Tema.CORTEZA_PLACA, 5, 30)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasCuadradas.nombre(dato.inv), EtiquetasCuadradas.resumen(dato.inv),
                        tinta, suave, 13, ancho)
                }
                is NodoPar -> {
                    // Plots with no trees get the neutral bar color, so empty plots stand out from
                    // ones with data.
                    val vacia = InventariosCuadrados.arbolesDe(dato.inv, dato.parcela).isEmpty()
                    icon = FilaDeArbol.Barra(if (vacia) Tema.LINEA else Tema.RESINA, 5, 28)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasCuadradas.nombre(dato.parcela), EtiquetasCuadradas.resumen(dato.inv, dato.parcela),
                        tinta, suave, 12, ancho)
                }
                else -> { icon = null; text = valor?.toString() ?: "" }
            }
            // These colors and the margin are set on every call because one renderer instance
            // paints all rows.
            backgroundNonSelectionColor = Tema.PANEL
            backgroundSelectionColor = Tema.CORTEZA_ACTIVO
            borderSelectionColor = Tema.CORTEZA
            border = Tema.margen(4, 4, 4, 8)
            return this
        }
    }
}
