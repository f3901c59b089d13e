package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FilaDeArbol
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.alEscribir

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
 * Lo izquierdo del módulo de censo: lista de inventarios con sus rodales debajo, buscador
 * arriba y, si se añaden acciones, un pie con botones abajo.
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
    private val desplazamiento = JScrollPane(arbol)
    // El ancho disponible con que se pintaron las filas la última vez.
    private var anchoPintado = 0

    // Mientras refrescamos reubicamos el camino con addSelectionPath; si eso disparara el aviso,
    // volveríamos a abrir el mismo inventario. Silenciamos al refrescar y sólo avisamos cuando
    // la persona sí clicó otra cosa.
    private var recargando = false

    private class NodoInv(val inv: CensoInventario)
    private class NodoRod(val inv: CensoInventario, val rodal: CensoRodal)

    init {
        /**
         * The change notice is pushed onto the Swing event thread with invokeLater, so refrescar
         * always touches the tree there.
         */
        Proyectos.alCambiar { SwingUtilities.invokeLater { refrescar() } }

        background = Tema.PANEL
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.LINEA)
        preferredSize = Dimension(252, 100)
        minimumSize = Dimension(200, 100)

        arbol.isRootVisible = false
        arbol.showsRootHandles = true
        // Filas de altura variable (inventario en dos líneas).
        arbol.rowHeight = 0
        arbol.background = Tema.PANEL
        arbol.border = Tema.margen(6, 6, 6, 6)
        /**
         * Discontiguous selection is what lets elegirTodos and elegidos work with several
         * inventories at once.
         */
        arbol.selectionModel.selectionMode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
        arbol.cellRenderer = Pintor()
        // Nada de clics para expandir/cerrar.
        arbol.toggleClickCount = 0

        arbol.addTreeSelectionListener {
            if (recargando) return@addTreeSelectionListener
            // With several paths selected this is the most recently added one. It is null when the
            // selection was just cleared.
            val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener
            when (val dato = nodo.userObject) {
                is NodoInv -> {
                    // Entrar al inventario lo despliega aunque todavía no tenga rodales.
                    arbol.expandPath(TreePath(nodo.path))
                    alElegirInventario(dato.inv)
                }
                is NodoRod -> alElegirRodal(dato.inv, dato.rodal)
                else -> Unit
            }
        }

        // Menú según lo clicado: clic derecho también selecciona.
        arbol.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { quizaMenu(e) }
            override fun mouseReleased(e: MouseEvent) { quizaMenu(e) }
            private fun quizaMenu(e: MouseEvent) {
                // Platforms differ on whether press or release is the popup trigger, so both
                // events are checked.
                if (!e.isPopupTrigger) return
                val fila = arbol.getRowForLocation(e.x, e.y)
                // Right-clicking a row outside the selection replaces the selection with that row.
                // Right-clicking a selected row keeps a multiple selection. Clicking empty space
                // (fila -1) leaves the selection as is.
                if (fila >= 0 && !arbol.isRowSelected(fila)) arbol.setSelectionRow(fila)
                val nodo = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode
                val menu = JPopupMenu()
                when (val dato = nodo?.userObject) {
                    is NodoInv -> alPedirMenu(menu, dato.inv, null)
                    is NodoRod -> alPedirMenu(menu, dato.inv, dato.rodal)
                    else -> alPedirMenu(menu, null, null)
                }
                // If the callback added nothing, no menu appears.
                if (menu.componentCount > 0) menu.show(arbol, e.x, e.y)
            }
        })

        add(cabecera(), BorderLayout.NORTH)
        desplazamiento.border = null
        desplazamiento.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        // Al cambiar de tamaño repintamos sólo si el ancho cambió de verdad.
        desplazamiento.viewport.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                val ahora = FilaDeArbol.anchoDisponible(desplazamiento)
                // A width change needs a full refrescar because rowHeight is 0. Rows are only
                // remeasured with the new wrap width once the model is reloaded. invokeLater
                // defers this until the resize has been handled.
                if (ahora != anchoPintado) SwingUtilities.invokeLater { refrescar() }
            }
        })
        add(desplazamiento, BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel = JPanel(BorderLayout()).apply {
        background = Tema.PANEL
        border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(12, 12, 10, 12))
        val titulo = Etiqueta("INVENTARIO POR CENSO").apply { font = Tema.fuente(11f, true); foreground = Tema.TINTA_SUAVE }
        rotulo.font = Tema.fuente(11.5f); rotulo.foreground = Tema.TINTA_SUAVE
        val arriba = JPanel(BorderLayout()).apply { background = Tema.PANEL; add(titulo, BorderLayout.NORTH); add(rotulo, BorderLayout.CENTER) }
        busqueda.toolTipText = Idiomas.t("Filtra por nombre, unidad, sitio, técnico o especie")
        busqueda.putClientProperty("JTextField.placeholderText", "Buscar")
        busqueda.preferredSize = Dimension(120, 27)
        // Every keystroke rebuilds the whole tree, keeping expansion and selection.
        busqueda.document.addDocumentListener(alEscribir { refrescar() })
        val fila = JPanel(BorderLayout(6, 0)).apply { background = Tema.PANEL; border = Tema.margen(8, 0, 0, 0); add(busqueda, BorderLayout.CENTER) }
        add(arriba, BorderLayout.NORTH)
        add(fila, BorderLayout.CENTER)
    }

    // Pone un control en el pie, debajo del árbol. FlujoQueEnvuelve parte las filas, así que
    // el pie nunca queda más ancho que el costado.
    fun anadirAccion(control: Component) {
        // The footer is created on the first action. Until then the panel has nothing in its SOUTH
        // slot.
        val pie = this.pie ?: JPanel(FlujoQueEnvuelve(0, 6, 8)).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(0, 8, 0, 8))
            this@ArbolCenso.add(this, BorderLayout.SOUTH)
        }.also { this.pie = it }
        pie.add(control)
        pie.revalidate()
    }

    private var pie: JPanel? = null

    /** Selecciona todos los inventarios visibles. */
    fun elegirTodos() {
        val caminos = (0 until raiz.childCount)
            .map { TreePath((raiz.getChildAt(it) as DefaultMutableTreeNode).path) }
        // An empty array would clear the selection, so nothing is set when no inventory is
        // visible.
        if (caminos.isNotEmpty()) arbol.selectionPaths = caminos.toTypedArray()
    }

    /** Cuántos inventarios se ven en la lista (los que pasan el buscador). */
    fun cuantosSeVen(): Int = raiz.childCount

    /** Avisar cuando cambia la selección. */
    fun alCambiarSeleccion(oyente: () -> Unit) {
        // These listeners do not check recargando. They also fire for selection changes made
        // inside refrescar, restaurar, elegir and elegirRodal.
        arbol.addTreeSelectionListener { oyente() }
    }

    /** Los inventarios seleccionados en la lista. */
    fun elegidos(): List<CensoInventario> =
        (arbol.selectionPaths ?: emptyArray()).mapNotNull {
            (it.lastPathComponent as? DefaultMutableTreeNode)?.userObject
        }.filterIsInstance<NodoInv>().map { it.inv }

    fun refrescar() {
        val filtro = busqueda.text.orEmpty()
        // Qué inventarios estaban abiertos: sin esto, cada tecla en el buscador replegaría
        // toda la lista.
        val desplegados = idsDesplegados()
        // Y cuál ítem (inventario o rodal) estaba seleccionado, para reponerlo.
        val elegido = seleccion()
        val anteriores = (arbol.selectionPaths ?: emptyArray()).mapNotNull {
            (it.lastPathComponent as? DefaultMutableTreeNode)?.userObject
        }
        // This is set before the model is emptied and reloaded. The selection events caused by
        // clearing and re-expanding then return early instead of opening an inventory.
        recargando = true
        raiz.removeAllChildren()
        val visibles = InventariosCenso.lista.filter {
            // An inventory is listed only if it matches the search text and its project reference
            // is visible.
            EtiquetasCenso.coincide(it, filtro) && Proyectos.seVe(Proyectos.ref("censo", it.id))
        }
        visibles.forEach { inv ->
            val nodoInv = DefaultMutableTreeNode(NodoInv(inv))
            inv.rodales.forEach { nodoInv.add(DefaultMutableTreeNode(NodoRod(inv, it))) }
            raiz.add(nodoInv)
        }
        modelo.reload()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            val inv = (nodo.userObject as NodoInv).inv
            // With a non-blank filter every visible inventory is expanded so its rodales show.
            // Otherwise only those that were open before the rebuild are expanded again.
            if (filtro.isNotBlank() || inv.id in desplegados) arbol.expandPath(TreePath(nodo.path))
        }
        // This is cleared before restaurar runs, and restaurar sets and clears it on its own.
        recargando = false
        val total = InventariosCenso.lista.size
        rotulo.text = when {
            total == 0 -> "todavía no hay ninguno"
            // For example, 3 inventories pass the filter out of 10 gives "3 de 10".
            visibles.size == total -> "$total en total"
            else -> "${visibles.size} de $total"
        }
        // Reponer la selección sin volver a disparar entrar-al-inventario (restaurar silencia
        // el aviso mientras arma el camino).
        anteriores.filter { it !== elegido }.forEach { restaurar(it) }
        if (elegido != null) restaurar(elegido)
    }

    /** Los ids de los inventarios que están desplegados en este momento. */
    private fun idsDesplegados(): Set<String> {
        val salida = mutableSetOf<String>()
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            if (arbol.isExpanded(TreePath(nodo.path))) salida.add((nodo.userObject as NodoInv).inv.id)
        }
        return salida
    }

    /** La selección actual: el NodoInv o NodoRod seleccionado, o nada. */
    private fun seleccion(): Any? =
        (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject

    /** Repone la selección por id entre reconstrucciones del modelo. */
    private fun restaurar(anterior: Any) {
        recargando = true
        when (anterior) {
            is NodoInv -> nodoDe(anterior.inv.id)?.let { arbol.addSelectionPath(TreePath(it.path)) }
            is NodoRod -> nodoDeRodal(anterior.rodal.id)?.let { arbol.addSelectionPath(TreePath(it.path)) }
        }
        recargando = false
    }

    private fun nodoDe(idInventario: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodo = raiz.getChildAt(i) as DefaultMutableTreeNode
            // The cast holds because refrescar only ever puts NodoInv nodes directly under raiz.
            if ((nodo.userObject as NodoInv).inv.id == idInventario) return nodo
        }
        return null
    }

    private fun nodoDeRodal(idRodal: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val nodoInv = raiz.getChildAt(i) as DefaultMutableTreeNode
            for (j in 0 until nodoInv.childCount) {
                val nodo = nodoInv.getChildAt(j) as DefaultMutableTreeNode
                // Second-level nodes are always NodoRod, as built in refrescar.
                if ((nodo.userObject as NodoRod).rodal.id == idRodal) return nodo
            }
        }
        return null
    }

    /** Desplegar un inventario y seleccionarlo. */
    fun elegir(inv: CensoInventario) {
        // The rebuild makes the node exist in the current model. If the filter or Proyectos.seVe
        // hides the inventory, nothing is selected. This selection is not silenced, so
        // alElegirInventario fires.
        refrescar()
        val nodo = nodoDe(inv.id) ?: return
        arbol.expandPath(TreePath(nodo.path))
        arbol.setSelectionPath(TreePath(nodo.path))
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    fun elegirRodal(idRodal: String) {
        refrescar()
        val nodo = nodoDeRodal(idRodal) ?: return
        // No explicit expand is needed here, since scrollPathToVisible makes the parent inventory
        // visible first.
        arbol.setSelectionPath(TreePath(nodo.path))
        arbol.scrollPathToVisible(TreePath(nodo.path))
    }

    private inner class Pintor : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            t: JTree, valor: Any?, sel: Boolean, exp: Boolean, hoja: Boolean, fila: Int, foco: Boolean,
        ): Component {
            super.getTreeCellRendererComponent(t, valor, sel, exp, hoja, fila, foco)
            val nodo = valor as? DefaultMutableTreeNode
            val dato = nodo?.userObject
            // Al seleccionar, la tinta pasa a blanco y la suave a un tono claro.
            val tinta = if (sel) Color.WHITE else Tema.TINTA
            val suave = if (sel) Color(224, 213, 200) else Tema.TINTA_SUAVE
            // Every paint records the width it laid the rows out for. The resize listener compares
            // against it, so a resize that leaves the width unchanged does not rebuild the tree.
            val ancho = FilaDeArbol.anchoDisponible(desplazamiento).also { anchoPintado = it }
            when (dato) {
                // Una barra de color como marcador, nombre arriba y resumen abajo.
                is NodoInv -> {
                    icon = FilaDeArbol.Barra(Tema.CORTEZA_PLACA, 5, 30)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasCenso.nombre(dato.inv),
                        EtiquetasCenso.resumen(dato.inv),
                        tinta, suave, 13, ancho,
                    )
                }
                is NodoRod -> {
                    // A rodal with no trees is marked with the neutral line colour instead of
                    // resin.
                    val vacio = dato.inv.arbolesDe(dato.rodal).isEmpty()
                    icon = FilaDeArbol.Barra(if (vacio) Tema.LINEA else Tema.RESINA, 5, 28)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasCenso.nombre(dato.rodal),
                        EtiquetasCenso.resumen(dato.inv, dato.rodal),
                        tinta, suave, 12, ancho,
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
