/*
 * Shows a filterable two-level Swing tree of taper studies from InventariosAhusamiento.lista, each
 * with its sectioned trees as children, and reports clicks and context-menu requests through three
 * callbacks. The search field's alEscribir hook, real viewport width changes and the public elegir
 * and elegirArbol all go through refrescar. refrescar rebuilds every node, then restores expansion
 * and selection by id. A shared recargando flag stops the selection listener from firing callbacks
 * while refrescar or restaurar changes the tree. The renderer records the width it last painted
 * with in anchoPintado, and the viewport listener compares against it to avoid rebuilding for
 * nothing.
 */
package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FilaDeArbol
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.alEscribir
import com.talbetec.calc.ArbolSeccionado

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
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * Panel lateral de estudios de ahusamiento: filtro + árbol de estudios → árboles
 * seccionados, con menú contextual.
 *
 * @param alElegirEstudio se eligió un estudio en la lista.
 * @param alElegirArbol se eligió un árbol de un estudio en la lista.
 * @param alPedirMenu llena el menú contextual para el nodo pulsado.
 */
class ArbolAhusamiento(
    private val alElegirEstudio: (EstudioAhusamiento) -> Unit,
    private val alElegirArbol: (EstudioAhusamiento, ArbolSeccionado) -> Unit,
    private val alPedirMenu: (JPopupMenu, EstudioAhusamiento?, ArbolSeccionado?) -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Stored as userObject so the listener, the menu and the renderer can tell a study row from a
     * tree row by type; NodoArbol also carries its study so callbacks never walk up to the parent
     * node.
     */
    private class NodoEstudio(val estudio: EstudioAhusamiento)
    private class NodoArbol(val estudio: EstudioAhusamiento, val arbol: ArbolSeccionado)

    /**
     * The root is hidden, so this label never shows; its children are discarded and rebuilt on
     * every refrescar.
     */
    private val raiz = DefaultMutableTreeNode("Estudios")
    private val modelo = DefaultTreeModel(raiz)
    private val arbol = JTree(modelo)
    private val busqueda = JTextField()
    private val rotulo = Etiqueta(" ")
    private val desplazamiento = JScrollPane(arbol)
    /**
     * True only while the code itself rebuilds or reselects; the selection listener then returns
     * early, so alElegirEstudio and alElegirArbol fire for user selections.
     */
    private var recargando = false

    /** Ancho con el que se pintó la última vez: el listener de [desplazamiento] lo
     *  compara para no rehacer el modelo si el ancho disponible no cambió. */
    private var anchoPintado = 0

    init {
        background = Tema.PANEL
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.LINEA)
        preferredSize = Dimension(252, 100)
        minimumSize = Dimension(200, 100)

        arbol.isRootVisible = false
        arbol.showsRootHandles = true
        // A row height of 0 lets each row take the renderer's preferred height, which the two-line
        // text needs.
        arbol.rowHeight = 0
        arbol.background = Tema.PANEL
        arbol.border = Tema.margen(6, 6, 6, 6)
        arbol.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        arbol.cellRenderer = Pintor()

        // With 0, clicks never toggle expansion; a study is expanded when it is selected instead.
        arbol.toggleClickCount = 0
        arbol.addTreeSelectionListener {
            if (recargando) return@addTreeSelectionListener
            val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener
            when (val dato = nodo.userObject) {
                is NodoEstudio -> { arbol.expandPath(TreePath(nodo.path)); alElegirEstudio(dato.estudio) }
                is NodoArbol -> alElegirArbol(dato.estudio, dato.arbol)
            }
        }

        arbol.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = quizaMenu(e)
            override fun mouseReleased(e: MouseEvent) = quizaMenu(e)
            private fun quizaMenu(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                // getRowForLocation returns -1 off any row; the current selection is then kept,
                // and the menu is built for it, or with two nulls if nothing is selected.
                val fila = arbol.getRowForLocation(e.x, e.y)
                if (fila >= 0) arbol.setSelectionRow(fila)
                val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode
                val menu = JPopupMenu()
                when (val dato = nodo?.userObject) {
                    is NodoEstudio -> alPedirMenu(menu, dato.estudio, null)
                    is NodoArbol -> alPedirMenu(menu, dato.estudio, dato.arbol)
                    else -> alPedirMenu(menu, null, null)   // sin nodo seleccionado
                }
                // A menu the callback left empty is not shown, so alPedirMenu alone decides
                // whether a node gets a menu.
                if (menu.componentCount > 0) menu.show(arbol, e.x, e.y)
            }
        })

        add(cabecera(), BorderLayout.NORTH)
        desplazamiento.border = null
        desplazamiento.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        // Al cambiar el ancho del viewport se rehace el modelo para que las filas se
        // ajusten al nuevo ancho; sólo si el ancho cambió de verdad, y diferido con
        // invokeLater.
        desplazamiento.viewport.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // The width is compared with the one last painted, so a resize that keeps the
                // width causes no rebuild; invokeLater runs the rebuild after the current resize
                // event is handled.
                if (FilaDeArbol.anchoDisponible(desplazamiento) != anchoPintado) {
                    SwingUtilities.invokeLater { refrescar() }
                }
            }
        })
        add(desplazamiento, BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel =
        JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(12, 12, 10, 12))
            val titulo = Etiqueta("AHUSAMIENTO DEL FUSTE").apply {
                font = Tema.fuente(11f, negrita = true); foreground = Tema.TINTA_SUAVE
            }
            // Its text is set by refrescar with the visible and total counts.
            rotulo.font = Tema.fuente(11.5f); rotulo.foreground = Tema.TINTA_SUAVE
            val arriba = JPanel(BorderLayout()).apply {
                background = Tema.PANEL
                add(titulo, BorderLayout.NORTH); add(rotulo, BorderLayout.CENTER)
            }
            busqueda.toolTipText = Idiomas.t("Filtra por nombre del estudio, su nota, el arbol o la especie")
            busqueda.putClientProperty("JTextField.placeholderText", "Buscar...")
            busqueda.preferredSize = Dimension(120, 27)
            // Every edit of the search text rebuilds the tree with the new filter.
            busqueda.document.alEscribir { refrescar() }
            val fila = JPanel(BorderLayout(6, 0)).apply {
                background = Tema.PANEL; border = Tema.margen(8, 0, 0, 0)
                add(busqueda, BorderLayout.CENTER)
            }
            add(arriba, BorderLayout.NORTH)
            add(fila, BorderLayout.CENTER)
        }

    /** Añade un botón al pie de esta columna. */
    fun anadirAccion(boton: JButton) {
        // Each call builds a new footer panel holding only this button and adds it at
        // BorderLayout.SOUTH.
        val pie = JPanel(FlujoQueEnvuelve(0, 6, 8)).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(0, 8, 0, 8))
            add(boton)
        }
        add(pie, BorderLayout.SOUTH)
    }

    /** Reconstruye el árbol aplicando el filtro. Conserva expansión y selección. */
    fun refrescar() {
        // A null text counts as an empty filter.
        val filtro = busqueda.text ?: ""
        // Expansion and selection are read before removeAllChildren, because after it the old
        // nodes are gone.
        val desplegados = idsDesplegados()
        val elegido = seleccion()
        // Set before clearing, because removing the selected node's subtree and reloading can
        // change the selection, and the listener must not fire for that.
        recargando = true
        raiz.removeAllChildren()
        // Studies keep the list order and EtiquetasAhusamiento.coincide decides the match; only
        // each study's trees are sorted, by id.
        val visibles = InventariosAhusamiento.lista.filter { EtiquetasAhusamiento.coincide(it, filtro) }
        for (estudio in visibles) {
            val nodo = DefaultMutableTreeNode(NodoEstudio(estudio))
            for (seccion in estudio.arboles.sortedBy { it.id }) nodo.add(DefaultMutableTreeNode(NodoArbol(estudio, seccion)))
            raiz.add(nodo)
        }
        // reload tells the JTree the whole structure changed, which collapses the studies, hence
        // the re-expansion loop below.
        modelo.reload()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            val estudio = (nodo.userObject as NodoEstudio).estudio
            // With a non-blank filter every shown study is expanded so its trees are visible;
            // otherwise only studies whose id was expanded before.
            if (filtro.isNotBlank() || estudio.id in desplegados) arbol.expandPath(TreePath(nodo.path))
        }
        recargando = false
        val total = InventariosAhusamiento.lista.size
        // With 5 studies and 2 matching, the label reads "2 de 5"; if all 5 match, "5 en total";
        // an empty list gives "todavia no hay ninguno".
        rotulo.text = when {
            total == 0 -> "todavia no hay ninguno"
            visibles.size == total -> "$total en total"
            else -> "${visibles.size} de $total"
        }
        // The nodes are new objects, so the old selection is found again by id; if it was filtered
        // out, nothing is selected.
        if (elegido != null) restaurar(elegido)
    }

    private fun idsDesplegados(): Set<String> {
        val salida = mutableSetOf<String>()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if (arbol.isExpanded(TreePath(nodo.path))) salida += (nodo.userObject as NodoEstudio).estudio.id
        }
        return salida
    }

    /**
     * The selected node's userObject, or null when nothing is selected.
     */
    private fun seleccion(): Any? = (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject

    private fun restaurar(anterior: Any) {
        // The reselection is silenced too, so restoring the previous choice does not notify the
        // callbacks again.
        recargando = true
        when (anterior) {
            is NodoEstudio -> nodoDe(anterior.estudio.id)?.let { arbol.selectionPath = TreePath(it.path) }
            is NodoArbol -> nodoDeArbol(anterior.estudio.id, anterior.arbol.id)?.let { arbol.selectionPath = TreePath(it.path) }
        }
        recargando = false
    }

    /**
     * A linear search over the top-level nodes by study id; it returns null when the study is not
     * shown under the current filter.
     */
    private fun nodoDe(idEstudio: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if ((nodo.userObject as NodoEstudio).estudio.id == idEstudio) return nodo
        }
        return null
    }

    /**
     * Finds the study first, then its child with the tree id; null if either is missing.
     */
    private fun nodoDeArbol(idEstudio: String, idArbol: String): DefaultMutableTreeNode? {
        val padre = nodoDe(idEstudio) ?: return null
        for (j in 0 until padre.childCount) {
            val nodo = padre.getChildAt(j) as DefaultMutableTreeNode
            if ((nodo.userObject as NodoArbol).arbol.id == idArbol) return nodo
        }
        return null
    }

    /** Selecciona un estudio, lo despliega y lo hace visible. */
    fun elegir(estudio: EstudioAhusamiento) {
        // The rebuild comes first so the lookup runs against the current list and filter.
        // recargando is false here, so the selection below reaches the listener and
        // alElegirEstudio.
        refrescar()
        val nodo = nodoDe(estudio.id) ?: return
        arbol.expandPath(TreePath(nodo.path))
        // Clearing first makes setting the path a real change even if the node was already
        // selected, so the listener runs; the clear itself leaves no selected node, so the
        // listener ignores it.
        arbol.clearSelection()
        arbol.selectionPath = TreePath(nodo.path)
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    /** Selecciona un árbol de un estudio y lo hace visible. */
    fun elegirArbol(idEstudio: String, idArbol: String) {
        refrescar()
        val nodo = nodoDeArbol(idEstudio, idArbol) ?: return
        arbol.clearSelection()
        arbol.selectionPath = TreePath(nodo.path)
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    /**
     * Draws each row as a colored bar icon plus two lines of text, with colors depending on
     * selection.
     */
    private inner class Pintor : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree, value: Any?, sel: Boolean, exp: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean,
        ): Component {
            super.getTreeCellRendererComponent(tree, value, sel, exp, leaf, row, hasFocus)
            val nodo = value as? DefaultMutableTreeNode
            val dato = nodo?.userObject
            val tinta = if (sel) Color.WHITE else Tema.TINTA
            // Lighter tones for selected rows, which sit on the CORTEZA_ACTIVO background.
            val suave = if (sel) Color(0xE0, 0xD5, 0xC8) else Tema.TINTA_SUAVE
            // Título y resumen en dos líneas, ajustados al ancho disponible; ese ancho
            // queda anotado para que el listener del viewport sepa si cambió.
            val ancho = FilaDeArbol.anchoDisponible(desplazamiento)
            // Written on every paint; this is the value the viewport listener compares with.
            anchoPintado = ancho
            when (dato) {
                is NodoEstudio -> {
                    icon = FilaDeArbol.Barra(Tema.CORTEZA_PLACA, 5, 30)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasAhusamiento.nombre(dato.estudio),
                        EtiquetasAhusamiento.resumen(dato.estudio), tinta, suave, 13, ancho,
                    )
                }
                is NodoArbol -> {
                    // calcular runs on each paint of a tree row; a tree with any sospechas under
                    // its id gets the AVISO bar, and one with no entry counts as clean through
                    // orEmpty.
                    val revisar = InventariosAhusamiento.calcular(dato.estudio)
                        .sospechas[dato.arbol.id].orEmpty().isNotEmpty()
                    icon = FilaDeArbol.Barra(if (revisar) Tema.AVISO else Tema.RESINA, 5, 28)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasAhusamiento.nombre(dato.arbol),
                        EtiquetasAhusamiento.resumen(dato.arbol), tinta, suave, 12, ancho,
                    )
                }
            }
            background = Tema.PANEL
            backgroundNonSelectionColor = Tema.PANEL
            backgroundSelectionColor = Tema.CORTEZA_ACTIVO
            borderSelectionColor = Tema.CORTEZA_ACTIVO
            // Not opaque, so the label does not fill its own background and the row blends with
            // the panel.
            isOpaque = false
            return this
        }
    }
}
