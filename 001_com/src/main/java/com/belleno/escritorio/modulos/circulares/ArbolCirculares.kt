package com.belleno.escritorio.modulos.circulares

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.Proyectos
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
 * Los inventarios circulares del proyecto, como un árbol de dos niveles: cada
 * inventario con sus parcelas debajo. El buscador de la cabecera los filtra y
 * la selección admite varios a la vez (clic, Control y Mayús).
 */
class ArbolCirculares(
    private val alElegirInventario: (CircularMultiPlotInventory) -> Unit,
    private val alElegirParcela: (CircularMultiPlotInventory, CircularMultiPlotRecord) -> Unit,
    /** Pide el menú contextual de lo que se señala; el módulo añade sus acciones. */
    private val alPedirMenu: (JPopupMenu, CircularMultiPlotInventory?, CircularMultiPlotRecord?) -> Unit,
) : JPanel(BorderLayout()) {

    private val raiz = DefaultMutableTreeNode("Inventarios")
    private val modelo = DefaultTreeModel(raiz)
    private val arbol = JTree(modelo)
    private val busqueda = JTextField()
    private val rotulo = Etiqueta(" ")
    private val desplazamiento = JScrollPane(arbol)
    private var recargando = false
    private var anchoPintado = 0
    private var pie: JPanel? = null

    private class NodoInv(val inv: CircularMultiPlotInventory)
    private class NodoPar(val inv: CircularMultiPlotInventory, val parcela: CircularMultiPlotRecord)

    init {
        // Se rehace cada vez que cambian los proyectos.
        Proyectos.alCambiar { SwingUtilities.invokeLater { refrescar() } }
        background = Tema.PANEL
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.LINEA)
        preferredSize = Dimension(252, 100)
        minimumSize = Dimension(200, 100)

        arbol.isRootVisible = false
        arbol.showsRootHandles = true
        // Sin altura fija: las filas son de dos líneas y cada una mide lo que
        // le pide el pintor.
        arbol.rowHeight = 0
        arbol.background = Tema.PANEL
        arbol.border = Tema.margen(6, 6, 6, 6)
        arbol.selectionModel.selectionMode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
        arbol.cellRenderer = Pintor()
        // Desplegar lo hacen la selección y el tirador; el doble clic no pliega
        // ni despliega.
        arbol.toggleClickCount = 0

        arbol.addTreeSelectionListener {
            if (recargando) return@addTreeSelectionListener
            val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener
            when (val dato = nodo.userObject) {
                is NodoInv -> {
                    // El inventario lleva a sus parcelas: un clic las muestra.
                    arbol.expandPath(TreePath(nodo.path))
                    alElegirInventario(dato.inv)
                }
                is NodoPar -> alElegirParcela(dato.inv, dato.parcela)
                else -> {}
            }
        }

        arbol.addMouseListener(object : MouseAdapter() {
            // The popup trigger is checked on both press and release, because platforms differ on
            // which event carries it.
            override fun mousePressed(e: MouseEvent) = quizaMenu(e)
            override fun mouseReleased(e: MouseEvent) = quizaMenu(e)
            private fun quizaMenu(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val fila = arbol.getRowForLocation(e.x, e.y)
                // Right-clicking an unselected row replaces the selection with that row.
                // Right-clicking inside the current selection keeps it whole, and so does clicking
                // empty space (row -1).
                if (fila >= 0 && !arbol.isRowSelected(fila)) arbol.setSelectionRow(fila)
                val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode
                val menu = JPopupMenu()
                when (val dato = nodo?.userObject) {
                    is NodoInv -> alPedirMenu(menu, dato.inv, null)
                    is NodoPar -> alPedirMenu(menu, dato.inv, dato.parcela)
                    else -> alPedirMenu(menu, null, null)
                }
                // No menu is shown if the callback added no items.
                if (menu.componentCount > 0) menu.show(arbol, e.x, e.y)
            }
        })

        add(cabecera(), BorderLayout.NORTH)
        // Sin barra horizontal: las filas se ajustan al ancho disponible.
        desplazamiento.border = null
        desplazamiento.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        desplazamiento.viewport.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // Si el ancho disponible ya no es el del último pintado, se
                // rehacen las filas para que el resumen se ajuste al nuevo ancho.
                val ahora = FilaDeArbol.anchoDisponible(desplazamiento)
                // The renderer stores the width it last used in anchoPintado. A mismatch means the
                // two-line summaries were laid out for another width, so the rows are rebuilt. The
                // rebuild is deferred out of the resize event, and once the rows are repainted at
                // the new width the two values agree again, which stops the loop.
                if (ahora != anchoPintado) SwingUtilities.invokeLater { refrescar() }
            }
        })
        add(desplazamiento, BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel {
        val p = JPanel(BorderLayout())
        p.background = Tema.PANEL
        p.border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(12, 12, 10, 12))
        val titulo = Etiqueta("PARCELAS CIRCULARES").apply {
            font = Tema.fuente(11f, negrita = true)
            foreground = Tema.TINTA_SUAVE
        }
        rotulo.font = Tema.fuente(11.5f)
        rotulo.foreground = Tema.TINTA_SUAVE
        // Título y recuento sobre el buscador.
        val bloque = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            add(titulo, BorderLayout.NORTH)
            add(rotulo, BorderLayout.CENTER)
        }
        busqueda.toolTipText = Idiomas.t("Filtra por nombre, estrato, sitio, técnico o especie")
        busqueda.putClientProperty("JTextField.placeholderText", "Buscar")
        busqueda.preferredSize = Dimension(120, 27)
        busqueda.document.addDocumentListener(alEscribir { refrescar() })
        val fila = JPanel(BorderLayout(6, 0)).apply {
            background = Tema.PANEL
            border = Tema.margen(8, 0, 0, 0)
            add(busqueda, BorderLayout.CENTER)
        }
        p.add(bloque, BorderLayout.NORTH)
        p.add(fila, BorderLayout.CENTER)
        return p
    }

    /** Añade un control al pie del panel, que se crea la primera vez. */
    fun anadirAccion(control: Component) {
        // The footer is created and added to SOUTH on the first call only. Later calls reuse it.
        val pie0 = pie ?: JPanel(FlujoQueEnvuelve(0, 6, 8)).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(),
                Tema.margen(0, 8, 0, 8))
        }.also { add(it, BorderLayout.SOUTH); pie = it }
        pie0.add(control)
        pie0.revalidate()
    }

    /** Selecciona todos los inventarios que se ven. */
    fun elegirTodos() {
        val caminos = (0 until raiz.childCount).map {
            TreePath((raiz.getChildAt(it) as DefaultMutableTreeNode).path)
        }
        // Only top-level inventories are selected. Setting the paths fires the selection listener,
        // so alElegirInventario runs for the lead path.
        if (caminos.isNotEmpty()) arbol.selectionPaths = caminos.toTypedArray()
    }

    /** Cuántos inventarios se ven en este momento. */
    fun cuantosSeVen(): Int = raiz.childCount

    /** Avisa al oyente de cada cambio de selección del árbol. */
    fun alCambiarSeleccion(oyente: () -> Unit) {
        arbol.addTreeSelectionListener { oyente() }
    }

    // —— selección ——

    /** Los inventarios marcados; las parcelas marcadas no cuentan. */
    fun elegidos(): List<CircularMultiPlotInventory> =
        (arbol.selectionPaths ?: emptyArray())
            .mapNotNull { (it.lastPathComponent as? DefaultMutableTreeNode)?.userObject }
            .filterIsInstance<NodoInv>()
            .map { it.inv }

    // —— contenido ——

    fun refrescar() {
        val filtro = busqueda.text.orEmpty()
        // Expansion and selection are read before removeAllChildren, because afterwards the old
        // nodes are gone and there is nothing left to query.
        val desplegados = idsDesplegados()
        val elegido = seleccion()
        val anteriores = (arbol.selectionPaths ?: emptyArray()).mapNotNull {
            (it.lastPathComponent as? DefaultMutableTreeNode)?.userObject
        }
        // While this flag is set, the selection listener above ignores events, so rebuilding or
        // restoring never calls alElegirInventario or alElegirParcela. Listeners added through
        // alCambiarSeleccion are not guarded and still fire.
        recargando = true
        raiz.removeAllChildren()
        val visibles = InventariosCirculares.lista.filter {
            EtiquetasCirculares.coincide(it, filtro) &&
                Proyectos.seVe(Proyectos.ref("circulares", it.id))
        }
        for (inv in visibles) {
            val nodoInv = DefaultMutableTreeNode(NodoInv(inv))
            // Parcels are listed by number. sortedBy returns a new list, so inv.plots keeps its
            // own order.
            inv.plots.sortedBy { it.number }.forEach { par ->
                nodoInv.add(DefaultMutableTreeNode(NodoPar(inv, par)))
            }
            raiz.add(nodoInv)
        }
        // reload discards the tree's expansion state, so expansion is reapplied after this call.
        // It goes by inventory id, because every node is new.
        modelo.reload()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            // Direct children of raiz are always NodoInv and their children always NodoPar. This
            // cast and the ones in nodoDe and nodoDeParcela rely on that.
            val inv = (nodo.userObject as NodoInv).inv
            // Con filtro se despliega todo; sin él, se conserva lo que estaba
            // desplegado.
            if (filtro.isNotBlank() || inv.id in desplegados) arbol.expandPath(TreePath(nodo.path))
        }
        recargando = false

        // The total counts every inventory, including those hidden by Proyectos.seVe. With 5 in
        // the list, 1 hidden by project and 1 by the search, the label reads "3 de 5" even if the
        // search box is empty.
        val total = InventariosCirculares.lista.size
        rotulo.text = when {
            total == 0 -> "todavía no hay ninguno"
            visibles.size == total -> "$total en total"
            else -> "${visibles.size} de $total"
        }
        // Every selected node is restored, matched by id, and the lead one last so it stays the
        // lead. Nodes filtered out are not restored.
        anteriores.filter { it !== elegido }.forEach { restaurar(it) }
        if (elegido != null) restaurar(elegido)
    }

    private fun idsDesplegados(): Set<String> {
        val salida = LinkedHashSet<String>()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if (arbol.isExpanded(TreePath(nodo.path))) salida.add((nodo.userObject as NodoInv).inv.id)
        }
        return salida
    }

    private fun seleccion(): Any? =
        (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject

    private fun restaurar(anterior: Any?) {
        recargando = true
        when (anterior) {
            is NodoInv -> nodoDe(anterior.inv.id)?.let { arbol.addSelectionPath(TreePath(it.path)) }
            is NodoPar -> nodoDeParcela(anterior.parcela.id)?.let { arbol.addSelectionPath(TreePath(it.path)) }
            else -> {}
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

    private fun nodoDeParcela(idParcela: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodoInv = raiz.getChildAt(i) as DefaultMutableTreeNode
            for (j in 0 until nodoInv.childCount) {
                val nodo = nodoInv.getChildAt(j) as DefaultMutableTreeNode
                // Returns the first match in tree order. If two inventories share a parcel id, the
                // one listed first wins.
                if ((nodo.userObject as NodoPar).parcela.id == idParcela) return nodo
            }
        }
        return null
    }

    /** Deja el inventario a la vista, elegido y con sus parcelas desplegadas. */
    fun elegir(inv: CircularMultiPlotInventory) {
        // The tree is rebuilt first so the node exists for current data. If the inventory is
        // filtered out or hidden, this returns without selecting anything. The selection is not
        // guarded, so alElegirInventario fires.
        refrescar()
        val nodo = nodoDe(inv.id) ?: return
        arbol.expandPath(TreePath(nodo.path))
        arbol.selectionPath = TreePath(nodo.path)
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    fun elegirParcela(idParcela: String) {
        refrescar()
        // Same as elegir: nothing happens if the parcel is not in the rebuilt tree, and
        // alElegirParcela fires on selection.
        val nodo = nodoDeParcela(idParcela) ?: return
        arbol.selectionPath = TreePath(nodo.path)
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    fun limpiarSeleccion() {
        // This only silences the guarded listener. alCambiarSeleccion listeners still hear the
        // clearing.
        recargando = true
        arbol.clearSelection()
        recargando = false
    }

    // —— pintado ——

    /**
     * Pinta cada fila en dos líneas, nombre y resumen, con una barra de color
     * a la izquierda.
     */
    private inner class Pintor : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            t: JTree, valor: Any?, sel: Boolean, exp: Boolean, hoja: Boolean, fila: Int, foco: Boolean,
        ): Component {
            // The superclass sets default text, icon and colours. Everything below overrides them
            // for each row.
            super.getTreeCellRendererComponent(t, valor, sel, exp, hoja, fila, foco)
            val dato = (valor as? DefaultMutableTreeNode)?.userObject
            val tinta = if (sel) Color.WHITE else Tema.TINTA
            val suave = if (sel) Color(0xE0D5C8) else Tema.TINTA_SUAVE
            // Se recuerda el ancho con que se pintó para rehacer las filas si cambia.
            val ancho = FilaDeArbol.anchoDisponible(desplazamiento).also { anchoPintado = it }
            when (dato) {
                is NodoInv -> {
                    icon = FilaDeArbol.Barra(Tema.CORTEZA_PLACA, 5, 30)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasCirculares.nombre(dato.inv), EtiquetasCirculares.resumen(dato.inv),
                        tinta, suave, 13, ancho,
                    )
                }
                is NodoPar -> {
                    // Una parcela sin árboles se distingue por el tono de la barra.
                    val vacia = InventariosCirculares.arbolesDe(dato.inv, dato.parcela).isEmpty()
                    icon = FilaDeArbol.Barra(if (vacia) Tema.LINEA else Tema.RESINA, 5, 28)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasCirculares.nombre(dato.parcela),
                        EtiquetasCirculares.resumen(dato.inv, dato.parcela),
                        tinta, suave, 12, ancho,
                    )
                }
                else -> {
                    // Cualquier otro nodo: texto sin icono.
                    icon = null
                    text = valor?.toString().orEmpty()
                }
            }
            backgroundNonSelectionColor = Tema.PANEL
            backgroundSelectionColor = Tema.CORTEZA_ACTIVO
            borderSelectionColor = Tema.CORTEZA
            border = Tema.margen(4, 4, 4, 8)
            return this
        }
    }

}
