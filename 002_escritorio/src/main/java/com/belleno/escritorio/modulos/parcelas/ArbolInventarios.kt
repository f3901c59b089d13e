/*
 * Shows the inventories as a two-level Swing tree, with each inventory and its parcels beneath it,
 * filtered by a search field, and passes selection and context-menu requests to the three
 * callbacks given at construction. refrescar rebuilds every node from Inventarios.lista and keeps
 * the expanded inventories and the selected item, matching them by object identity. The recargando
 * flag stops callbacks while the tree is rebuilt or its selection is restored or cleared in code.
 * Pintor draws each row as two-line HTML beside a coloured Barra icon.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.ParcelaPre

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * alPedirMenu receives an empty popup to fill; it gets nulls for whatever the click did not
 * resolve to, and the menu is shown only if the callback added at least one item.
 */
class ArbolInventarios(
    private val alElegirInventario: (Inventarios.Inventario) -> Unit,
    private val alElegirParcela: (Inventarios.Inventario, ParcelaPre) -> Unit,
    private val alPedirMenu: (JPopupMenu, Inventarios.Inventario?, ParcelaPre?) -> Unit
) : JPanel(BorderLayout()) {

    /**
     * These wrappers are the nodes' userObjects, so the listeners and the renderer tell the tree
     * level by type; NodoPar also keeps its inventory so the parcel callback gets the parent.
     */
    private class NodoInv(val inv: Inventarios.Inventario)
    private class NodoPar(val inv: Inventarios.Inventario, val parcela: ParcelaPre)

    /**
     * The root is hidden (isRootVisible is false), so this label is never shown.
     */
    private val raiz: DefaultMutableTreeNode = DefaultMutableTreeNode("Inventarios")
    private val modelo = DefaultTreeModel(raiz)
    private val arbol = JTree(modelo)
    private val busqueda = JTextField()
    private val rotulo = Etiqueta(" ")
    // Mientras es true, los cambios de selección no avisan a los callbacks
    private var recargando = false

    init {
        background = Tema.PANEL
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.LINEA)
        preferredSize = Dimension(252, 100)
        minimumSize = Dimension(200, 100)

        arbol.isRootVisible = false
        arbol.showsRootHandles = true
        // A row height of 0 makes JTree ask the renderer for each row's height, which the two-line
        // HTML cells need.
        arbol.rowHeight = 0
        arbol.background = Tema.PANEL
        arbol.border = Tema.margen(6, 6, 6, 6)
        arbol.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        arbol.cellRenderer = Pintor()
        // A value of 0 turns off expand/collapse on repeated clicks; inventories expand through
        // selection or the handles instead.
        arbol.toggleClickCount = 0

        // Selecting an inventory also expands it; selecting the hidden root or clearing the
        // selection calls nothing.
        arbol.addTreeSelectionListener {
            if (recargando) return@addTreeSelectionListener
            val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener
            when (val dato = nodo.userObject) {
                is NodoInv -> {
                    arbol.expandPath(TreePath(nodo.path))
                    alElegirInventario(dato.inv)
                }
                is NodoPar -> alElegirParcela(dato.inv, dato.parcela)
                else -> {}
            }
        }

        // Which mouse event is the popup trigger depends on the platform, so both press and
        // release are checked.
        arbol.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = quizaMenu(e)
            override fun mouseReleased(e: MouseEvent) = quizaMenu(e)
            private fun quizaMenu(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val fila = arbol.getRowForLocation(e.x, e.y)
                // The row under the cursor is selected first, and because recargando is false this
                // also fires the selection callbacks; a click on empty space leaves the earlier
                // selection, so the menu refers to that node.
                if (fila >= 0) arbol.setSelectionRow(fila)
                val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode
                val menu = JPopupMenu()
                when (val dato = nodo?.userObject) {
                    is NodoInv -> alPedirMenu(menu, dato.inv, null)
                    is NodoPar -> alPedirMenu(menu, dato.inv, dato.parcela)
                    else -> alPedirMenu(menu, null, null)
                }
                if (menu.componentCount > 0) menu.show(arbol, e.x, e.y)
            }
        })

        add(cabecera(), BorderLayout.NORTH)
        add(JScrollPane(arbol).apply { border = null }, BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel = JPanel(BorderLayout()).apply {
        background = Tema.PANEL
        border = BorderFactory.createCompoundBorder(
            Tema.separadorInferior(),
            Tema.margen(12, 12, 10, 12)
        )
        val titulo = Etiqueta("INVENTARIOS").apply {
            font = Tema.fuente(11f, true)
            foreground = Tema.TINTA_SUAVE
        }
        rotulo.font = Tema.fuente(11.5f)
        rotulo.foreground = Tema.TINTA_SUAVE
        val arriba = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            add(titulo, BorderLayout.NORTH)
            add(rotulo, BorderLayout.CENTER)
        }

        busqueda.toolTipText = Idiomas.t("Filtra por nombre, estrato, sitio o especie")
        busqueda.putClientProperty("JTextField.placeholderText", "Buscar...")
        busqueda.preferredSize = Dimension(120, 27)
        // Every edit to the search text, including each keystroke, rebuilds the whole tree.
        busqueda.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = refrescar()
            override fun removeUpdate(e: DocumentEvent) = refrescar()
            override fun changedUpdate(e: DocumentEvent) = refrescar()
        })

        val fila = JPanel(BorderLayout(6, 0)).apply {
            background = Tema.PANEL
            border = Tema.margen(8, 0, 0, 0)
            add(busqueda, BorderLayout.CENTER)
        }

        add(arriba, BorderLayout.NORTH)
        add(fila, BorderLayout.CENTER)
    }

    /**
     * Wraps the button in a wrapping flow panel with a top separator and places it at the bottom
     * of the tree panel.
     */
    fun anadirAccion(boton: JButton) {
        add(JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(
                Tema.separadorSuperior(), Tema.margen(0, 8, 0, 8)
            )
            add(boton)
        }, BorderLayout.SOUTH)
    }

    /**
     * Expansion and selection are captured before the children are removed, because clearing the
     * root loses both. The filter is applied to inventories only; a matching inventory always gets
     * all of its parcels.
     */
    fun refrescar() {
        val filtro = busqueda.text ?: ""
        val desplegados = inventariosDesplegados()
        val elegido = seleccion()
        recargando = true
        raiz.removeAllChildren()
        val visibles = Inventarios.lista.filter { Etiquetas.coincide(it, filtro) }
        for (inv in visibles) {
            val nodoInv = DefaultMutableTreeNode(NodoInv(inv))
            for (parcela in inv.parcelas) nodoInv.add(DefaultMutableTreeNode(NodoPar(inv, parcela)))
            raiz.add(nodoInv)
        }
        // reload collapses everything, so expansion is reapplied afterwards.
        modelo.reload()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            val inv = (nodo.userObject as NodoInv).inv
            // With a non-blank filter every visible inventory opens; otherwise only those that
            // were open before, compared by identity.
            val debeAbrir = if (filtro.isNotBlank()) true else desplegados.any { it === inv }
            if (debeAbrir) arbol.expandPath(TreePath(nodo.path))
        }
        recargando = false
        // For example, with 5 inventories and 3 matching, the label reads "3 de 5"; with all 5
        // matching, "5 en total".
        rotulo.text = when {
            Inventarios.lista.isEmpty() -> "todavia no hay ninguno"
            visibles.size == Inventarios.lista.size -> "${Inventarios.lista.size} en total"
            else -> "${visibles.size} de ${Inventarios.lista.size}"
        }
        // Runs after recargando is reset because restaurar sets and clears the flag itself; if the
        // earlier item is now filtered out, nothing ends up selected.
        if (elegido != null) restaurar(elegido)
    }

    private fun inventariosDesplegados(): List<Inventarios.Inventario> {
        val salida = mutableListOf<Inventarios.Inventario>()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if (arbol.isExpanded(TreePath(nodo.path))) salida += (nodo.userObject as NodoInv).inv
        }
        return salida
    }

    /**
     * Returns the wrapper from the old tree. The rebuild creates new wrappers, so restaurar looks
     * nodes up by the wrapped objects.
     */
    private fun seleccion(): Any? = (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject

    /**
     * Restored selection raises no callbacks, so listeners are not told again about an item they
     * already chose.
     */
    private fun restaurar(anterior: Any) {
        recargando = true
        when (anterior) {
            is NodoInv -> nodoDe(anterior.inv)?.let { arbol.selectionPath = TreePath(it.path) }
            is NodoPar -> nodoDe(anterior.parcela)?.let { arbol.selectionPath = TreePath(it.path) }
        }
        recargando = false
    }

    /**
     * Linear scan by identity that returns the first match. The cast holds because refrescar puts
     * only NodoInv under the root.
     */
    private fun nodoDe(inv: Inventarios.Inventario): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if ((nodo.userObject as NodoInv).inv === inv) return nodo
        }
        return null
    }

    /**
     * Scans every parcel under every visible inventory; the casts rely on the two-level shape that
     * refrescar builds.
     */
    private fun nodoDe(parcela: ParcelaPre): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodoInv = raiz.getChildAt(i) as DefaultMutableTreeNode
            for (j in 0 until nodoInv.childCount) {
                val nodo = nodoInv.getChildAt(j) as DefaultMutableTreeNode
                if ((nodo.userObject as NodoPar).parcela === parcela) return nodo
            }
        }
        return null
    }

    /**
     * The selection is set after refrescar returns, with recargando false, so alElegirInventario
     * fires. If the filter hides the inventory, nothing changes.
     */
    fun elegir(inv: Inventarios.Inventario) {
        refrescar()
        nodoDe(inv)?.let {
            arbol.expandPath(TreePath(it.path))
            arbol.selectionPath = TreePath(it.path)
            arbol.scrollPathToVisible(TreePath(it.path))
        }
    }

    /**
     * Same as the inventory version; a parcel under a filtered-out inventory is not found and
     * nothing is selected.
     */
    fun elegir(parcela: ParcelaPre) {
        refrescar()
        nodoDe(parcela)?.let {
            arbol.selectionPath = TreePath(it.path)
            arbol.scrollPathToVisible(TreePath(it.path))
        }
    }

    /**
     * Clears the selection without notifying either callback.
     */
    fun limpiarSeleccion() {
        recargando = true
        arbol.clearSelection()
        recargando = false
    }

    /**
     * One renderer instance is reused for every row, so each call sets every property it uses.
     */
    private inner class Pintor : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            t: JTree, valor: Any?, sel: Boolean, exp: Boolean, hoja: Boolean, fila: Int, foco: Boolean
        ): Component {
            super.getTreeCellRendererComponent(t, valor, sel, exp, hoja, fila, foco)
            val node = valor as? DefaultMutableTreeNode
            when (val dato = node?.userObject) {
                is NodoInv -> {
                    icon = Barra(Tema.CORTEZA_PLACA, 5, 30)
                    text = dosLineas(
                        Etiquetas.nombre(dato.inv), Etiquetas.resumen(dato.inv),
                        if (sel) Color.WHITE else Tema.TINTA, if (sel) Color(224, 213, 200) else Tema.TINTA_SUAVE, 13
                    )
                }
                is NodoPar -> {
                    // A parcel counts as empty only when it has no counted trees and no
                    // arbolesTipo; its bar then uses the line colour instead of RESINA.
                    val vacia = dato.parcela.totalArboles() == 0 && dato.parcela.arbolesTipo.isEmpty()
                    icon = Barra(if (vacia) Tema.LINEA else Tema.RESINA, 5, 28)
                    text = dosLineas(
                        Etiquetas.nombre(dato.parcela), Etiquetas.resumen(dato.parcela),
                        if (sel) Color.WHITE else Tema.TINTA, if (sel) Color(224, 213, 200) else Tema.TINTA_SUAVE, 12
                    )
                }
                else -> {
                    icon = null
                    text = valor?.toString() ?: ""
                }
            }
            // These are set on every call so each row uses the theme colours and the same padding.
            backgroundNonSelectionColor = Tema.PANEL
            backgroundSelectionColor = Tema.CORTEZA_ACTIVO
            borderSelectionColor = Tema.CORTEZA
            border = Tema.margen(4, 4, 4, 8)
            return this
        }

        /**
         * Colours become CSS hex; for example Color(224, 213, 200) gives "#e0d5c8". The first line
         * uses size tam and the second is fixed at 10pt.
         */
        private fun dosLineas(a: String, b: String, tinta: Color, suave: Color, tam: Int): String {
            val colA = "#%02x%02x%02x".format(tinta.red, tinta.green, tinta.blue)
            val colB = "#%02x%02x%02x".format(suave.red, suave.green, suave.blue)
            return "<html><div>" +
                    "<span style=\"font-size:${tam}pt;color:$colA\"><b>${escapar(a)}</b></span><br>" +
                    "<span style=\"font-size:10pt;color:$colB\">${escapar(b)}</span>" +
                    "</div></html>"
        }

        /**
         * "&" is replaced first so the entities added afterwards are not escaped a second time.
         */
        private fun escapar(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }

    /**
     * The icon is 8 px wider than the bar, which leaves a gap before the text. For width 5 and
     * height 30 the icon is 13x30, and the bar is 5x26 starting 2 px down, with rounded ends
     * because the arc equals the width.
     */
    private class Barra(private val color: Color, private val ancho: Int, private val alto: Int) : Icon {
        override fun getIconWidth() = ancho + 8
        override fun getIconHeight() = alto
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            // A copy of the graphics is used so the antialiasing hint and colour do not leak to
            // the caller, and it is disposed at the end.
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = color
            g2.fillRoundRect(x, y + 2, ancho, alto - 4, ancho, ancho)
            g2.dispose()
        }
    }
}
