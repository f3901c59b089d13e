/*
 * Shows census inventories as a Swing tree in which each inventory node holds one child node per
 * stand (rodal), with a search field that filters which inventories appear. `refrescar` rebuilds
 * every node from `InventariosCenso.lista`, then reopens the inventories that were expanded and
 * reselects the earlier node by id. The `recargando` flag keeps those rebuilds from firing the
 * selection callbacks. `Pintor` records the width it drew rows at, and a viewport resize listener
 * compares it with the new width and schedules `refrescar`. Right-click menus are filled by the
 * caller through `alPedirMenu`.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FilaDeArbol
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.alEscribir

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * Árbol **Inventario por censo → Rodal**: cada inventario agrupa sus **rodales**.
 *
 * @param alElegirInventario se pulsó un inventario.
 * @param alElegirRodal se pulsó **un rodal** de un inventario.
 * @param alPedirMenu construye el menú contextual. Recibe el inventario **y, si lo hay, el rodal** sobre
 *   el que se pidió; ambos nulos si no hay nada seleccionado.
 */
class ArbolCenso(
    private val alElegirInventario: (CensoInventario) -> Unit,
    private val alElegirRodal: (CensoInventario, CensoRodal) -> Unit,
    private val alPedirMenu: (JPopupMenu, CensoInventario?, CensoRodal?) -> Unit,
) : JPanel(BorderLayout()) {

    private val raiz = DefaultMutableTreeNode("Inventarios")
    private val modelo = DefaultTreeModel(raiz)
    private val arbol = JTree(modelo)
    private val busqueda = JTextField()
    private val rotulo = Etiqueta(" ")
    /**
     * True while `refrescar` or `restaurar` change the tree, so the selection listener ignores
     * changes made by code and only user choices reach the callbacks.
     */
    private var recargando = false

    /**
     * Also read by `Pintor` to measure how wide each row may be drawn.
     */
    private val desplazamiento: JScrollPane = JScrollPane(arbol)

    /** El ancho con el que se pintaron las filas. Si al medirse de verdad sale otra cosa, hay que rehacerlas. */
    private var anchoPintado = 0

    init {
        background = Tema.PANEL
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.LINEA)
        preferredSize = Dimension(252, 100)
        minimumSize = Dimension(200, 100)

        arbol.isRootVisible = false
        arbol.showsRootHandles = true
        // 0 = dejar que el árbol mida cada fila.
        arbol.rowHeight = 0
        arbol.background = Tema.PANEL
        arbol.border = Tema.margen(6, 6, 6, 6)
        arbol.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        arbol.cellRenderer = Pintor()
        arbol.toggleClickCount = 0
        // Los clics no pliegan ni despliegan nodos.

        arbol.addTreeSelectionListener {
            // Without this guard, `modelo.reload()` and the reselection in `restaurar` would call
            // `alElegirInventario` or `alElegirRodal` as if the user had clicked.
            if (recargando) return@addTreeSelectionListener
            // The selected component is null once the selection is cleared, for example after a
            // rebuild, so nothing is reported.
            val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener
            when (val dato = nodo.userObject) {
                is NodoInv -> {
                    // Elegir un inventario también lo despliega.
                    arbol.expandPath(TreePath(nodo.path))
                    alElegirInventario(dato.inv)
                }
                is NodoRod -> alElegirRodal(dato.inv, dato.rodal)
            }
        }

        arbol.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = quizaMenu(e)
            override fun mouseReleased(e: MouseEvent) = quizaMenu(e)
            private fun quizaMenu(e: MouseEvent) {
                // Swing marks the popup trigger on the press on some platforms and on the release
                // on others, so both events come here.
                if (!e.isPopupTrigger) return
                val fila = arbol.getRowForLocation(e.x, e.y)
                // A right click on a row selects it first, so the menu refers to the row under the
                // cursor, and the selection listener also reports it. A click on empty space (row
                // -1) keeps the earlier selection.
                if (fila >= 0) arbol.setSelectionRow(fila)
                val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode
                val menu = JPopupMenu()
                when (val dato = nodo?.userObject) {
                    is NodoInv -> alPedirMenu(menu, dato.inv, null)
                    is NodoRod -> alPedirMenu(menu, dato.inv, dato.rodal)
                    else -> alPedirMenu(menu, null, null)
                }
                // If the callback added no items, no empty popup is shown.
                if (menu.componentCount > 0) menu.show(arbol, e.x, e.y)
            }
        })

        add(cabecera(), BorderLayout.NORTH)
        // Sin borde ni barra horizontal: las filas se ajustan al ancho visible.
        desplazamiento.border = null
        desplazamiento.horizontalScrollBarPolicy = javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER

        // Vuelve a pintar las filas cuando el ancho disponible es otro que el último pintado.
        desplazamiento.viewport.addComponentListener(object : java.awt.event.ComponentAdapter() {
            override fun componentResized(e: java.awt.event.ComponentEvent) {
                val ahora = FilaDeArbol.anchoDisponible(desplazamiento)
                // `invokeLater` runs the rebuild after the resize event has been handled. Because
                // `refrescar` reloads the model, rows are measured again at the new width. The
                // renderer then stores that width in `anchoPintado`, so another resize to the same
                // width does nothing.
                if (ahora != anchoPintado) javax.swing.SwingUtilities.invokeLater { refrescar() }
            }
        })
        add(desplazamiento, BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel = JPanel(BorderLayout()).apply {
        background = Tema.PANEL
        border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(12, 12, 10, 12))

        val titulo = Etiqueta("INVENTARIO POR CENSO").apply {
            font = Tema.fuente(11f, true); foreground = Tema.TINTA_SUAVE
        }
        rotulo.apply { font = Tema.fuente(11.5f); foreground = Tema.TINTA_SUAVE }
        // Dos filas: el título y el conteo arriba, la búsqueda debajo.
        val arriba = JPanel(BorderLayout()).apply { background = Tema.PANEL; add(titulo, BorderLayout.NORTH); add(rotulo, BorderLayout.CENTER) }

        busqueda.toolTipText = Idiomas.t("Filtra por nombre, unidad, sitio, tecnico o especie")
        busqueda.putClientProperty("JTextField.placeholderText", "Buscar...")
        busqueda.preferredSize = Dimension(120, 27)
        // Text changes in the search box go through `alEscribir` to a full `refrescar`, which
        // reapplies the filter.
        busqueda.document.addDocumentListener(alEscribir { refrescar() })

        add(arriba, BorderLayout.NORTH)
        add(JPanel(BorderLayout(6, 0)).apply { background = Tema.PANEL; border = Tema.margen(8, 0, 0, 0); add(busqueda, BorderLayout.CENTER) }, BorderLayout.CENTER)
    }

    /** Un botón de acción al pie, en un panel que envuelve sus filas. */
    fun anadirAccion(boton: JButton) {
        // Every call places a new panel in the SOUTH region. BorderLayout lays out only the last
        // component added there.
        add(JPanel(FlujoQueEnvuelve(0, 6, 8)).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(0, 8, 0, 8))
            add(boton)
        }, BorderLayout.SOUTH)
    }

    /**
     * Repinta el árbol. Conserva qué inventarios están desplegados y el nodo que había seleccionado.
     */
    fun refrescar() {
        // Read before the rebuild, because the filter decides both which inventories appear and
        // whether they open.
        val filtro = busqueda.text.orEmpty()
        // Expanded state and selection must be captured before `removeAllChildren`, since the old
        // nodes stop being part of the tree after that.
        val desplegados = idsDesplegados()
        val elegido = seleccion()

        recargando = true
        raiz.removeAllChildren()
        // Filtering works per inventory: a match brings in all of its stands, and a non-match
        // hides them all.
        val visibles = InventariosCenso.lista.filter { EtiquetasCenso.coincide(it, filtro) }
        for (inv in visibles) {
            val nodoInv = DefaultMutableTreeNode(NodoInv(inv))
            for (rodal in inv.rodales) nodoInv.add(DefaultMutableTreeNode(NodoRod(inv, rodal)))
            raiz.add(nodoInv)
        }
        // `reload` tells the tree the whole structure changed, which collapses every node, so the
        // expansions are applied again below.
        modelo.reload()

        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            val inv = (nodo.userObject as NodoInv).inv
            // With a non-blank filter every visible inventory opens so its stands show. Otherwise
            // only ids that were open before reopen. If A was open and B closed with an empty
            // filter, A reopens and B stays closed.
            if (filtro.isNotBlank() || inv.id in desplegados) arbol.expandPath(TreePath(nodo.path))
        }
        recargando = false

        val total = InventariosCenso.lista.size
        // With 5 inventories and 2 matching the label reads "2 de 5", and with all 5 it reads "5
        // en total". The first text is used only when the list itself is empty. A filter that
        // matches nothing gives "0 de 5".
        rotulo.text = when {
            total == 0 -> "todavia no hay ninguno"
            visibles.size == total -> "$total en total"
            else -> "${visibles.size} de $total"
        }
        // If the earlier node no longer appears because of the filter, the lookup finds nothing
        // and no node is selected again.
        if (elegido != null) restaurar(elegido)
    }

    /**
     * Stores inventory ids rather than nodes, because each rebuild creates new node objects.
     */
    private fun idsDesplegados(): Set<String> {
        val salida = LinkedHashSet<String>()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if (arbol.isExpanded(TreePath(nodo.path))) salida += (nodo.userObject as NodoInv).inv.id
        }
        return salida
    }

    /**
     * Returns the `NodoInv` or `NodoRod` held by the old node. `restaurar` matches it by id, since
     * the new wrappers are different objects.
     */
    private fun seleccion(): Any? = (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject

    /**
     * The flag is set here too, so putting back the selection does not notify the callbacks.
     */
    private fun restaurar(anterior: Any) {
        recargando = true
        when (anterior) {
            is NodoInv -> nodoDe(anterior.inv.id)?.let { arbol.setSelectionPath(TreePath(it.path)) }
            is NodoRod -> nodoDeRodal(anterior.rodal.id)?.let { arbol.setSelectionPath(TreePath(it.path)) }
        }
        recargando = false
    }

    /**
     * Linear scan over the top level only. It returns the first inventory with that id, or null
     * when the filter hid it.
     */
    private fun nodoDe(idInventario: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if ((nodo.userObject as NodoInv).inv.id == idInventario) return nodo
        }
        return null
    }

    /**
     * Walks the stands of every inventory in tree order and returns the first one whose id
     * matches.
     */
    private fun nodoDeRodal(idRodal: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodoInv = raiz.getChildAt(i) as DefaultMutableTreeNode
            for (j in 0 until nodoInv.childCount) {
                val nodo = nodoInv.getChildAt(j) as DefaultMutableTreeNode
                if ((nodo.userObject as NodoRod).rodal.id == idRodal) return nodo
            }
        }
        return null
    }

    /** Muestra, despliega y selecciona un inventario. */
    fun elegir(inv: CensoInventario) {
        // Rebuilds first so a newly added inventory has a node. This selection is not guarded by
        // `recargando`, so the selection listener fires `alElegirInventario` when the selection
        // changes.
        refrescar()
        val nodo = nodoDe(inv.id) ?: return
        arbol.expandPath(TreePath(nodo.path)); arbol.setSelectionPath(TreePath(nodo.path))
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    fun elegirRodal(idRodal: String) {
        refrescar()
        // If the current filter hides the stand's inventory, the lookup returns null and nothing
        // is selected. `scrollPathToVisible` also opens the parent inventory.
        val nodo = nodoDeRodal(idRodal) ?: return
        arbol.setSelectionPath(TreePath(nodo.path)); arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    /** Nodo «inventario de censo»: el contenedor. */
    private class NodoInv(val inv: CensoInventario)

    /** Nodo «rodal»: cuelga de su inventario. */
    private class NodoRod(val inv: CensoInventario, val rodal: CensoRodal)

    /**
     * Dos niveles de marca:
     *
     *  - **Inventario** — barra en [Tema.CORTEZA_PLACA].
     *  - **Rodal** — barra en [Tema.RESINA]; en el color de línea si todavía no tiene árboles.
     */
    private inner class Pintor : DefaultTreeCellRenderer() {
        /**
         * One label is reused for every row and reconfigured on each call. Every call also stores
         * the current width in `anchoPintado` for the resize listener.
         */
        override fun getTreeCellRendererComponent(
            t: JTree, valor: Any?, sel: Boolean, exp: Boolean, hoja: Boolean, fila: Int, foco: Boolean,
        ): java.awt.Component {
            super.getTreeCellRendererComponent(t, valor, sel, exp, hoja, fila, foco)
            val dato = (valor as? DefaultMutableTreeNode)?.userObject
            val tinta = if (sel) Color.WHITE else Tema.TINTA
            // On the selected background the secondary line switches to a lighter fixed tone, and
            // the main line turns white.
            val suave = if (sel) Color(0xE0D5C8) else Tema.TINTA_SUAVE
            val ancho = FilaDeArbol.anchoDisponible(desplazamiento)
            anchoPintado = ancho
            when (dato) {
                is NodoInv -> {
                    text = FilaDeArbol.dosLineas(
                        EtiquetasCenso.nombre(dato.inv), EtiquetasCenso.resumen(dato.inv), tinta, suave, grande = 13, anchoColumna = ancho,
                    )
                    icon = FilaDeArbol.Barra(Tema.CORTEZA_PLACA, 5, 30)
                }
                is NodoRod -> {
                    // A stand whose inventory lists no trees for it gets a bar in the line colour
                    // instead of `Tema.RESINA`.
                    val vacio = dato.inv.arbolesDe(dato.rodal).isEmpty()
                    text = FilaDeArbol.dosLineas(
                        EtiquetasCenso.nombre(dato.rodal), EtiquetasCenso.resumen(dato.inv, dato.rodal), tinta, suave, grande = 12, anchoColumna = ancho,
                    )
                    icon = FilaDeArbol.Barra(if (vacio) Tema.LINEA else Tema.RESINA, 5, 28)
                }
                else -> { icon = null; text = valor?.toString().orEmpty() }
            }
            // These colours and the margin are set on every call, so they apply to each row drawn.
            backgroundNonSelectionColor = Tema.PANEL
            backgroundSelectionColor = Tema.CORTEZA_ACTIVO
            borderSelectionColor = Tema.CORTEZA
            border = Tema.margen(4, 4, 4, 8)
            return this
        }
    }

}
