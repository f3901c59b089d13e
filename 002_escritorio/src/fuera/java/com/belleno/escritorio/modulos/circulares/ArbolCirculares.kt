/*
 * Shows the circular inventories from InventariosCirculares.lista as a Swing tree: one node per
 * inventory, with its plots beneath it, narrowed by the search field. refrescar rebuilds the whole
 * model each time. Before clearing, it saves which inventories were expanded and which node was
 * selected, then restores both by id afterwards. It runs on every edit of the search field and
 * whenever the viewport width no longer matches the width the rows were last drawn with. The
 * recargando flag stops selection callbacks while the code itself changes the tree, so
 * alElegirInventario and alElegirParcela mostly see user actions. Pintor draws each row as two
 * lines fitted to the visible width.
 */
package com.belleno.escritorio.modulos.circulares

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FilaDeArbol
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.alEscribir
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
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

/**
 * Árbol de inventarios del modo circular: cabecera con buscador y pie con
 * la orden que pone el módulo.
 */
class ArbolCirculares(
    private val alElegirInventario: (CircularMultiPlotInventory) -> Unit,
    private val alElegirParcela: (CircularMultiPlotInventory, CircularMultiPlotRecord) -> Unit,
    /** Menú contextual; null parcela = clic sobre un inventario (o sobre el hueco). */
    private val alPedirMenu: (JPopupMenu, CircularMultiPlotInventory?, CircularMultiPlotRecord?) -> Unit
) : JPanel(BorderLayout()) {

    /**
     * The root is hidden. Its direct children are always NodoInv nodes and theirs are NodoPar
     * nodes, and the unchecked casts in refrescar, idsDesplegados, nodoDe and nodoDeParcela depend
     * on that shape.
     */
    private val raiz = DefaultMutableTreeNode("Inventarios")
    private val modelo = DefaultTreeModel(raiz)
    private val arbol = JTree(modelo)
    private val busqueda = JTextField()
    private val rotulo = Etiqueta(" ")
    private val desplazamiento = JScrollPane(arbol)
    /**
     * True while the code itself rebuilds or reselects. The selection listener returns early
     * during that time, so restoring a selection does not call the module back.
     */
    private var recargando = false
    /**
     * The width Pintor last passed to FilaDeArbol.dosLineas. The resize listener compares against
     * it to decide whether the rows need rebuilding.
     */
    private var anchoPintado = 0

    /**
     * Stored as userObject so the listener, the menu and the renderer can tell the two kinds apart
     * with `is`. A plot keeps its inventory so the callbacks receive both.
     */
    private class NodoInv(val inv: CircularMultiPlotInventory)
    private class NodoPar(val inv: CircularMultiPlotInventory, val parcela: CircularMultiPlotRecord)

    init {
        background = Tema.PANEL
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.LINEA)
        preferredSize = Dimension(252, 100)
        minimumSize = Dimension(200, 100)

        arbol.isRootVisible = false
        arbol.showsRootHandles = true
        /**
         * A row height of 0 lets each row take the height its renderer reports, which the two-line
         * rows need.
         */
        arbol.rowHeight = 0
        arbol.background = Tema.PANEL
        arbol.border = Tema.margen(6, 6, 6, 6)
        arbol.selectionModel.selectionMode = javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION
        arbol.cellRenderer = Pintor()
        // Los clics no pliegan ni despliegan: de eso se encarga la selección.
        arbol.toggleClickCount = 0

        arbol.addTreeSelectionListener {
            if (recargando) return@addTreeSelectionListener
            val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode
                ?: return@addTreeSelectionListener
            when (val dato = nodo.userObject) {
                is NodoInv -> {
                    // Un clic despliega el inventario y lo marca como elegido:
                    // no hace falta apuntar a la flecha.
                    arbol.expandPath(TreePath(nodo.path))
                    alElegirInventario(dato.inv)
                }
                is NodoPar -> alElegirParcela(dato.inv, dato.parcela)
                else -> Unit
            }
        }

        // Clic derecho: un menú por lo que hay debajo.
        arbol.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = quizaMenu(e)
            override fun mouseReleased(e: MouseEvent) = quizaMenu(e)
            private fun quizaMenu(e: MouseEvent) {
                // Both press and release are checked because the platform decides which of the two
                // events carries the popup trigger.
                if (!e.isPopupTrigger) return
                val fila = arbol.getRowForLocation(e.x, e.y)
                // A right-click on a row selects that row first. That selection passes through the
                // selection listener and also fires the choose callbacks. On empty space (fila
                // -1), the earlier selection stays and the menu is built for it; only when nothing
                // is selected does the callback get two nulls.
                if (fila >= 0) arbol.setSelectionRow(fila)
                val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode
                val menu = JPopupMenu()
                when (val dato = nodo?.userObject) {
                    is NodoInv -> alPedirMenu(menu, dato.inv, null)
                    is NodoPar -> alPedirMenu(menu, dato.inv, dato.parcela)
                    else -> alPedirMenu(menu, null, null)
                }
                // The caller decides whether there is a menu at all: if it added no items, nothing
                // appears.
                if (menu.componentCount > 0) menu.show(arbol, e.x, e.y)
            }
        })

        add(cabecera(), BorderLayout.NORTH)
        desplazamiento.border = null
        desplazamiento.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        desplazamiento.viewport.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // Solo se rehace cuando el ancho disponible difiere del
                // último con el que se pintaron las filas.
                if (FilaDeArbol.anchoDisponible(desplazamiento) != anchoPintado) {
                    // Deferred to a later event so the rebuild runs after this resize
                    // notification. The rebuild calls reload, which makes the tree ask Pintor
                    // again for each row's size at the new width.
                    SwingUtilities.invokeLater { refrescar() }
                }
            }
        })
        add(desplazamiento, BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel {
        val panel = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(12, 12, 10, 12))
        }
        val titulo = Etiqueta("PARCELAS CIRCULARES").apply {
            font = Tema.fuente(11f, true); foreground = Tema.TINTA_SUAVE
        }
        rotulo.font = Tema.fuente(11.5f); rotulo.foreground = Tema.TINTA_SUAVE

        val arriba = JPanel(BorderLayout()).apply { background = Tema.PANEL }
        arriba.add(titulo, BorderLayout.NORTH)
        arriba.add(rotulo, BorderLayout.CENTER)

        // Sin etiqueta: el "Buscar..." de dentro dice qué es.
        busqueda.toolTipText = Idiomas.t("Filtra por nombre, estrato, sitio, tecnico o especie")
        // A client property read by look and feels that support placeholder text. Others ignore
        // it.
        busqueda.putClientProperty("JTextField.placeholderText", "Buscar...")
        busqueda.preferredSize = Dimension(120, 27)
        // Every keystroke rebuilds the whole tree with the new filter.
        busqueda.document.addDocumentListener(alEscribir { refrescar() })

        val fila = JPanel(BorderLayout(6, 0)).apply {
            background = Tema.PANEL; border = Tema.margen(8, 0, 0, 0)
        }
        fila.add(busqueda, BorderLayout.CENTER)

        panel.add(arriba, BorderLayout.NORTH)
        panel.add(fila, BorderLayout.CENTER)
        return panel
    }

    /** Pie del árbol con la orden principal del módulo. */
    fun anadirAccion(boton: JButton) {
        add(JPanel(FlujoQueEnvuelve(0, 6, 8)).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(0, 8, 0, 8))
            add(boton)
        }, BorderLayout.SOUTH)
    }

    /** Reconstruye el árbol conservando lo desplegado y lo elegido. */
    fun refrescar() {
        val filtro = busqueda.text.orEmpty()
        // Both the expanded ids and the selection are captured before removeAllChildren, because
        // after it the old nodes and paths are gone.
        val desplegados = idsDesplegados()
        val elegido = seleccion()

        recargando = true
        raiz.removeAllChildren()
        val visibles = InventariosCirculares.lista.filter { EtiquetasCirculares.coincide(it, filtro) }

        for (inv in visibles) {
            val nodoInv = DefaultMutableTreeNode(NodoInv(inv))
            // Plots are ordered by number, so plots numbered 3, 1, 2 appear as 1, 2, 3.
            for (parcela in inv.plots.sortedBy { it.number }) {
                nodoInv.add(DefaultMutableTreeNode(NodoPar(inv, parcela)))
            }
            raiz.add(nodoInv)
        }
        // reload announces a full structure change, which drops the tree's expanded state. That is
        // why expansion is reapplied just below.
        modelo.reload()

        // Con filtro, lo que coincide se muestra ya desplegado; sin él, lo que
        // el usuario había abierto.
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            val inv = (nodo.userObject as NodoInv).inv
            // With a filter, every matching inventory opens, even ones the user had closed.
            // Without one, only ids saved in desplegados reopen.
            if (filtro.isNotBlank() || inv.id in desplegados) arbol.expandPath(TreePath(nodo.path))
        }
        recargando = false

        val total = InventariosCirculares.lista.size
        // This counts inventories, not plots. For example, with 5 inventories and 2 matching, it
        // reads "2 de 5"; with an empty filter, "5 en total".
        rotulo.text = when {
            total == 0 -> "todavia no hay ninguno"
            visibles.size == total -> "$total en total"
            else -> "${visibles.size} de $total"
        }
        // Runs after recargando is reset because restaurar sets the flag itself. If the earlier
        // item was filtered out, nothing ends up selected.
        elegido?.let { restaurar(it) }
    }

    private fun idsDesplegados(): Set<String> {
        val salida = LinkedHashSet<String>()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            // Ids are kept rather than nodes because each rebuild creates new node and wrapper
            // objects.
            if (arbol.isExpanded(TreePath(nodo.path))) salida += (nodo.userObject as NodoInv).inv.id
        }
        return salida
    }

    private fun seleccion(): Any? =
        (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject

    /**
     * Matching is by id, since the wrapper saved before the rebuild is not the object now in the
     * tree.
     */
    private fun restaurar(anterior: Any) {
        recargando = true
        when (anterior) {
            is NodoInv -> nodoDe(anterior.inv.id)?.let { arbol.selectionPath = TreePath(it.path) }
            is NodoPar -> nodoDeParcela(anterior.parcela.id)?.let { arbol.selectionPath = TreePath(it.path) }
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
     * Searches every inventory. If two plots shared an id, the first one in tree order would be
     * chosen.
     */
    private fun nodoDeParcela(idParcela: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodoInv = raiz.getChildAt(i) as DefaultMutableTreeNode
            for (j in 0 until nodoInv.childCount) {
                val nodo = nodoInv.getChildAt(j) as DefaultMutableTreeNode
                if ((nodo.userObject as NodoPar).parcela.id == idParcela) return nodo
            }
        }
        return null
    }

    fun elegir(inv: CircularMultiPlotInventory) {
        // The rebuild comes first so a newly added inventory already has a node. If it is filtered
        // out, the method returns without changing anything.
        refrescar()
        val nodo = nodoDe(inv.id) ?: return
        arbol.expandPath(TreePath(nodo.path))
        // The refresh may already have restored this same path, and setting an identical selection
        // raises no event. Clearing first makes the listener run so that alElegirInventario is
        // called.
        arbol.clearSelection()
        arbol.selectionPath = TreePath(nodo.path)
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    fun elegirParcela(idParcela: String) {
        refrescar()
        val nodo = nodoDeParcela(idParcela) ?: return
        // As in elegir, clearing first makes the listener fire alElegirParcela even when the plot
        // was already selected. scrollPathToVisible also opens the parent inventory.
        arbol.clearSelection()
        arbol.selectionPath = TreePath(nodo.path)
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    fun limpiarSeleccion() {
        // Clears the selection without notifying the module.
        recargando = true
        arbol.clearSelection()
        recargando = false
    }

    /**
     * As with any DefaultTreeCellRenderer, one instance paints every row. Each call sets the icon,
     * text and colours again and returns itself.
     */
    private inner class Pintor : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            t: JTree, valor: Any?, sel: Boolean, exp: Boolean, hoja: Boolean, fila: Int, foco: Boolean
        ): Component {
            super.getTreeCellRendererComponent(t, valor, sel, exp, hoja, fila, foco)
            val nodo = valor as? DefaultMutableTreeNode
            val tinta = if (sel) Color.WHITE else Tema.TINTA
            val suave = if (sel) Color(224, 213, 200) else Tema.TINTA_SUAVE
            val ancho = FilaDeArbol.anchoDisponible(desplazamiento)
            // Updated on every painted row, so it holds the width of the most recent paint.
            anchoPintado = ancho
            when (val dato = nodo?.userObject) {
                is NodoInv -> {
                    icon = FilaDeArbol.Barra(Tema.CORTEZA_PLACA, 5, 30)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasCirculares.nombre(dato.inv), EtiquetasCirculares.resumen(dato.inv),
                        tinta, suave, 13, ancho
                    )
                }
                is NodoPar -> {
                    // Barra resina si lleva árboles y línea si no.
                    val vacia = InventariosCirculares.arbolesDe(dato.inv, dato.parcela).isEmpty()
                    // A plot's bar uses Tema.LINEA when InventariosCirculares.arbolesDe returns no
                    // trees for it, and Tema.RESINA otherwise.
                    icon = FilaDeArbol.Barra(if (vacia) Tema.LINEA else Tema.RESINA, 5, 28)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasCirculares.nombre(dato.parcela), EtiquetasCirculares.resumen(dato.inv, dato.parcela),
                        tinta, suave, 12, ancho
                    )
                }
                else -> { icon = null; text = valor?.toString().orEmpty() }
            }
            backgroundNonSelectionColor = Tema.PANEL
            backgroundSelectionColor = Tema.CORTEZA_ACTIVO
            borderSelectionColor = Tema.CORTEZA
            border = Tema.margen(4, 4, 4, 8)
            return this
        }
    }
}
