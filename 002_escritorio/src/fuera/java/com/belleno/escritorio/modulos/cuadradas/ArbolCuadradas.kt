/*
 * Builds a Swing side panel that lists square-plot inventories as the top-level nodes of a tree,
 * with each inventory's plots as children, under a search field that filters which inventories are
 * shown. Each change to the search text or to the usable width calls refrescar, which rebuilds
 * every node from InventariosCuadrados.lista. Before rebuilding it saves the expanded inventory
 * ids and the selected node, and afterwards it restores them. The recargando flag is state shared
 * with the selection listener: while it is true, selection changes made by the code are not passed
 * on to the owner's callbacks. The renderer stores the width it last used in anchoPintado, and the
 * viewport resize listener compares against that value to decide whether to rebuild.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.belleno.escritorio.proyecto.InventariosCuadrados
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
import java.awt.FlowLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JButton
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
 * Panel lateral del modulo de cuadradas: un arbol con los inventarios y,
 * colgando de cada uno, sus parcelas ordenadas por numero, con un buscador
 * arriba que filtra los inventarios.
 *
 * Elegir un inventario o una parcela avisa al dueno; el clic derecho le pide
 * que llene el menu contextual.
 */
class ArbolCuadradas(
    private val alElegirInventario: (SquarePlotInventory) -> Unit,
    private val alElegirParcela: (SquarePlotInventory, SquarePlotRecord) -> Unit,
    private val alPedirMenu: (JPopupMenu, SquarePlotInventory?, SquarePlotRecord?) -> Unit,
) : JPanel(BorderLayout()) {

    /** Dato de cada nodo: un inventario, o una parcela junto a su inventario. */
    private class NodoInv(val inv: SquarePlotInventory)
    /**
     * Each plot node also holds its inventory, so the callbacks and the renderer get both objects
     * without walking up to the parent node.
     */
    private class NodoPar(val inv: SquarePlotInventory, val parcela: SquarePlotRecord)

    private val raiz = DefaultMutableTreeNode("Inventarios")
    private val modelo = DefaultTreeModel(raiz)
    private val arbol = JTree(modelo)
    private val busqueda = JTextField()
    private val rotulo = Etiqueta(" ")
    private val desplazamiento = JScrollPane(arbol)

    /**
     * True only while the code itself changes the tree or its selection; the selection listener
     * returns early, so rebuilds and restores never call alElegirInventario or alElegirParcela.
     */
    private var recargando = false
    /**
     * The width the renderer last wrapped its text to; the resize listener rebuilds only when the
     * viewport width differs from it.
     */
    private var anchoPintado = 0

    init {
        background = Tema.PANEL
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.LINEA)
        preferredSize = Dimension(252, 100)
        minimumSize = Dimension(200, 100)

        // Cada raiz es un inventario con su resumen humano, sin la "raiz" tecnica.
        arbol.isRootVisible = false
        arbol.showsRootHandles = true
        // A row height of zero makes JTree ask the renderer for each row's height, which the
        // two-line rows need.
        arbol.rowHeight = 0
        arbol.background = Tema.PANEL
        arbol.border = Tema.margen(6, 6, 6, 6)
        arbol.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        arbol.cellRenderer = Pintor()
        // Sin desplegar ni plegar por doble clic.
        arbol.toggleClickCount = 0

        arbol.addTreeSelectionListener {
            if (recargando) return@addTreeSelectionListener
            // The selected component is null when the selection has just been cleared, so nothing
            // is reported.
            val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener
            when (val obj = nodo.userObject) {
                is NodoInv -> {
                    // Clic al inventario lo abre y despliega sus parcelas.
                    arbol.expandPath(TreePath(nodo.path))
                    alElegirInventario(obj.inv)
                }
                is NodoPar -> alElegirParcela(obj.inv, obj.parcela)
                else -> { /* la raiz no es seleccionable */ }
            }
        }
        arbol.addMouseListener(object : MouseAdapter() {
            // Some platforms report the popup trigger on press and others on release, so both
            // events are checked.
            override fun mousePressed(e: MouseEvent) = quizaMenu(e)
            override fun mouseReleased(e: MouseEvent) = quizaMenu(e)
            private fun quizaMenu(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val fila = arbol.getRowForLocation(e.x, e.y)
                // The row under the pointer is selected before the menu is built. That selection
                // goes through the listener while recargando is false, so the owner's choose
                // callback also runs.
                if (fila >= 0) arbol.setSelectionRow(fila)
                // A row of -1 means the click landed on empty tree area, and the owner is then
                // asked with both arguments null.
                val nodo = if (fila >= 0) arbol.lastSelectedPathComponent as? DefaultMutableTreeNode else null
                val menu = JPopupMenu()
                when (val obj = nodo?.userObject) {
                    is NodoInv -> alPedirMenu(menu, obj.inv, null)
                    is NodoPar -> alPedirMenu(menu, obj.inv, obj.parcela)
                    else -> alPedirMenu(menu, null, null)   // vacio o fondo del arbol
                }
                // The owner may add no items, and an empty menu is not shown.
                if (menu.componentCount > 0) menu.show(arbol, e.x, e.y)
            }
        })

        add(cabecera(), BorderLayout.NORTH)

        // Sin barra horizontal: cuando cambia el ancho disponible se vuelven a
        // pintar las filas para que se ajusten.
        desplazamiento.apply {
            border = null
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }
        // When only the height changes, the width stays equal and no rebuild happens. invokeLater
        // runs the rebuild after the current resize event has been handled.
        desplazamiento.viewport.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                val ahora = FilaDeArbol.anchoDisponible(desplazamiento)
                if (ahora != anchoPintado) {
                    SwingUtilities.invokeLater { refrescar() }
                }
            }
        })
        add(desplazamiento, BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel {
        val pan = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(12, 12, 10, 12))
        }
        val titulo = Etiqueta("PARCELAS CUADRADAS").apply {
            font = Tema.fuente(11f, true); foreground = Tema.TINTA_SUAVE
        }
        rotulo.font = Tema.fuente(11.5f); rotulo.foreground = Tema.TINTA_SUAVE
        val arriba = JPanel(BorderLayout()).apply { background = Tema.PANEL }
        arriba.add(titulo, BorderLayout.NORTH)
        arriba.add(rotulo, BorderLayout.CENTER)

        busqueda.toolTipText = Idiomas.t("Filtra por nombre, estrato, sitio, tecnico o especie")
        busqueda.putClientProperty("JTextField.placeholderText", "Buscar...")
        busqueda.preferredSize = Dimension(120, 27)
        // Every keystroke in the search field rebuilds the whole tree.
        busqueda.document.addDocumentListener(alEscribir { refrescar() })
        val fila = JPanel(BorderLayout(6, 0)).apply {
            background = Tema.PANEL; border = Tema.margen(8, 0, 0, 0)
            add(busqueda, BorderLayout.CENTER)
        }
        pan.add(arriba, BorderLayout.NORTH); pan.add(fila, BorderLayout.CENTER)
        return pan
    }

    /** Coloca un boton de accion en el pie del panel. */
    fun anadirAccion(boton: JButton) {
        // Each call builds a new footer that holds only the given button.
        val pie = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(0, 8, 0, 8))
        }
        pie.add(boton)
        add(pie, BorderLayout.SOUTH)
    }

    /** Reconstruye el arbol con el filtro vigente, conservando lo desplegado y la seleccion. */
    fun refrescar() {
        val txt = busqueda.text.orEmpty()
        // Both values must be read before the nodes are removed. Expansion is remembered by
        // inventory id because the rebuilt nodes are new objects.
        val desplegados = idsDesplegados()
        val elegido = seleccion()

        // The flag is raised before removeAllChildren and reload, because clearing the model drops
        // the selection and would otherwise notify the owner.
        recargando = true
        raiz.removeAllChildren()
        val visibles = InventariosCuadrados.lista.filter { EtiquetasCuadradas.coincide(it, txt) }
        for (inv in visibles) {
            val nodoInv = DefaultMutableTreeNode(NodoInv(inv))
            // Inventories keep the order of InventariosCuadrados.lista, and only the plots are
            // sorted, by number.
            for (p in inv.plots.sortedBy { it.number }) nodoInv.add(DefaultMutableTreeNode(NodoPar(inv, p)))
            raiz.add(nodoInv)
        }
        modelo.reload()
        // Desplegado: buscando se abren todos los inventarios; sin buscar queda
        // lo que estaba abierto antes.
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            val id = (nodo.userObject as NodoInv).inv.id
            // With the text "pino", every visible inventory is expanded. With a blank field, only
            // the ids in desplegados are expanded, so newly added inventories start collapsed.
            if (txt.isNotBlank() || id in desplegados) arbol.expandPath(TreePath(nodo.path))
        }
        recargando = false

        // For example, 5 inventories with 2 matching give "2 de 5", all 5 matching give "5 en
        // total", and an empty list gives the zero message.
        rotulo.text = when (val total = InventariosCuadrados.lista.size) {
            0 -> "todavia no hay ninguno"
            else -> if (visibles.size == total) "$total en total" else "${visibles.size} de $total"
        }
        // If the previously chosen node no longer passes the filter, no node is found and the tree
        // is left without a selection.
        if (elegido != null) restaurar(elegido)
    }

    /**
     * Only top-level inventory nodes are checked, because plot nodes are leaves and have nothing
     * to expand.
     */
    private fun idsDesplegados(): Set<String> {
        val out = mutableSetOf<String>()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if (arbol.isExpanded(TreePath(nodo.path))) out += (nodo.userObject as NodoInv).inv.id
        }
        return out
    }

    /**
     * Returns the NodoInv or NodoPar wrapper of the selected node, or null.
     */
    private fun seleccion(): Any? =
        (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject

    /**
     * The old selection is matched by id rather than by object, since the rebuilt nodes wrap it
     * anew; the flag keeps this restore from reaching the owner.
     */
    private fun restaurar(anterior: Any) {
        recargando = true
        when (anterior) {
            is NodoInv -> nodoDe(anterior.inv.id)?.let { arbol.selectionPath = TreePath(it.path) }
            is NodoPar -> nodoDeParcela(anterior.parcela.id)?.let { arbol.selectionPath = TreePath(it.path) }
        }
        recargando = false
    }

    /**
     * Linear scan of the top-level nodes that returns the first one whose inventory id matches, or
     * null if the filter hid it.
     */
    private fun nodoDe(idInventario: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if ((nodo.userObject as NodoInv).inv.id == idInventario) return nodo
        }
        return null
    }

    /**
     * Searches the plots of every visible inventory and returns the first node whose plot id
     * matches.
     */
    private fun nodoDeParcela(idParcela: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodoInv = raiz.getChildAt(i) as DefaultMutableTreeNode
            for (j in 0 until nodoInv.childCount) {
                val hijo = nodoInv.getChildAt(j) as DefaultMutableTreeNode
                if ((hijo.userObject as NodoPar).parcela.id == idParcela) return hijo
            }
        }
        return null
    }

    /** Refresca, despliega, selecciona y muestra un inventario. */
    fun elegir(inv: SquarePlotInventory) {
        // Refreshing first makes the node exist in the current model. Because recargando is false
        // here, setting the selection also fires alElegirInventario through the listener, and an
        // inventory hidden by the filter is simply not chosen.
        refrescar()
        val nodo = nodoDe(inv.id) ?: return
        arbol.expandPath(TreePath(nodo.path))
        arbol.selectionPath = TreePath(nodo.path)
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    /** Refresca, selecciona y muestra una parcela. */
    fun elegirParcela(idParcela: String) {
        refrescar()
        // When the search filter hides the plot's inventory, the method returns without selecting
        // anything.
        val nodo = nodoDeParcela(idParcela) ?: return
        // This selection runs alElegirParcela through the listener. scrollPathToVisible also
        // expands the parent inventory so the plot row can be shown.
        arbol.selectionPath = TreePath(nodo.path)
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    /** Deja el arbol sin seleccion, sin avisar al dueno. */
    fun limpiarSeleccion() {
        recargando = true
        arbol.clearSelection()
        recargando = false
    }

    /** El pintor: una barra de color a la izquierda y dos lineas de texto por fila. */
    private inner class Pintor : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(t: JTree, valor: Any?, sel: Boolean, exp: Boolean, hoja: Boolean, fila: Int, foco: Boolean): Component {
            // The base call sets the selection and focus state, and the code below then replaces
            // the icon and text it set.
            super.getTreeCellRendererComponent(t, valor, sel, exp, hoja, fila, foco)
            val nodo = valor as? DefaultMutableTreeNode
            val obj = nodo?.userObject
            val tinta = if (sel) Color.WHITE else Tema.TINTA
            val suave = if (sel) Color(224, 213, 200) else Tema.TINTA_SUAVE
            val ancho = FilaDeArbol.anchoDisponible(desplazamiento)
            // Saved on every paint so that the resize listener can tell whether the rows were
            // wrapped to a different width.
            anchoPintado = ancho
            when (obj) {
                is NodoInv -> {
                    icon = FilaDeArbol.Barra(Tema.CORTEZA_PLACA, 5, 30)
                    text = FilaDeArbol.dosLineas(EtiquetasCuadradas.nombre(obj.inv), EtiquetasCuadradas.resumen(obj.inv), tinta, suave, 13, ancho)
                }
                is NodoPar -> {
                    // Plots with no trees get the LINEA bar colour, and those with trees get
                    // RESINA.
                    val vacia = InventariosCuadrados.arbolesDe(obj.inv, obj.parcela).isEmpty()
                    icon = FilaDeArbol.Barra(if (vacia) Tema.LINEA else Tema.RESINA, 5, 28)
                    text = FilaDeArbol.dosLineas(EtiquetasCuadradas.nombre(obj.parcela), EtiquetasCuadradas.resumen(obj.inv, obj.parcela), tinta, suave, 12, ancho)
                }
                else -> { icon = null; text = valor?.toString() ?: "" }
            }
            backgroundNonSelectionColor = Tema.PANEL
            backgroundSelectionColor = Tema.CORTEZA_ACTIVO
            borderSelectionColor = Tema.CORTEZA
            border = Tema.margen(4, 4, 4, 8)
            return this
        }
    }
}
