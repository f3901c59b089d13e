/*
 * Lists the taper studies in a two-level Swing tree, with each study as a folder and its sectioned
 * trees beneath it, and hands the owner callbacks for picking a study, picking a tree or building
 * a context menu. refrescar rebuilds every node from InventariosAhusamiento.lista, keeping only
 * studies that match the search text and that Proyectos lets through. It then re-expands studies
 * and restores the previous selection by id, because the old node objects are gone. The recargando
 * flag is shared state: while it is set, expansion tracking and the selection callbacks ignore the
 * events that the rebuild itself causes. The renderer records the width it drew with in
 * anchoPintado, and the viewport resize listener compares against that value to decide when to
 * rebuild.
 */
package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.Proyectos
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
import java.util.LinkedHashSet

import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * El árbol de los estudios de ahusamiento.
 *
 * Dos niveles: cada estudio es una carpeta y, dentro, los árboles
 * seccionados que contiene. Solo se listan los estudios que coinciden con la
 * búsqueda y que las etiquetas del proyecto dejan ver (véase Proyectos).
 */
class ArbolAhusamiento(
    private val alElegirEstudio: (EstudioAhusamiento) -> Unit,
    private val alElegirArbol: (EstudioAhusamiento, ArbolSeccionado) -> Unit,
    private val alPedirMenu: (JPopupMenu, EstudioAhusamiento?, ArbolSeccionado?) -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Wrappers stored as node userObjects; they do not override equals, so refrescar compares them
     * by reference and restaurar matches them by id.
     */
    private class NodoEstudio(val estudio: EstudioAhusamiento)
    private class NodoArbol(val estudio: EstudioAhusamiento, val arbol: ArbolSeccionado)

    /**
     * The root label is never shown, because the root is hidden; every child of raiz is built
     * holding a NodoEstudio, which nodoDe and refrescar rely on when they cast.
     */
    private val raiz = DefaultMutableTreeNode("Estudios")
    private val modelo = DefaultTreeModel(raiz)
    private val arbol = JTree(modelo)
    private val busqueda = JTextField()
    private val rotulo = Etiqueta(" ")

    private val desplazamiento = JScrollPane(arbol)
    /**
     * True while nodes are rebuilt or a selection is restored, so programmatic expansions and
     * selections neither change plegadosPorElTecnico nor fire alElegirEstudio or alElegirArbol.
     */
    private var recargando = false

    /** Los ids de los estudios que la persona plegó. */
    private val plegadosPorElTecnico = LinkedHashSet<String>()

    /**
     * The project listener defers refrescar with invokeLater, so the rebuild runs on the event
     * thread whatever thread reported the change.
     */
    init {
        // Cualquier cambio en los proyectos vuelve a pintar el listado.
        Proyectos.alCambiar { SwingUtilities.invokeLater { refrescar() } }

        background = Tema.PANEL
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.LINEA)
        preferredSize = Dimension(252, 100)
        minimumSize = Dimension(200, 100)

        arbol.isRootVisible = false
        arbol.showsRootHandles = true
        // Altura nula = cada nodo dicta la suya: el de las dos líneas necesita
        // más que el de una, y así no se recorta nada.
        arbol.rowHeight = 0
        arbol.background = Tema.PANEL
        arbol.border = Tema.margen(6, 6, 6, 6)
        arbol.selectionModel.selectionMode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
        arbol.cellRenderer = Pintor()
        // Los clics no pliegan ni despliegan: elegir un estudio ya lo abre.
        arbol.toggleClickCount = 0

        // Recuerda qué estudios plegó o desplegó el técnico, salvo durante
        // las recargas del listado.
        arbol.addTreeExpansionListener(object : TreeExpansionListener {
            override fun treeCollapsed(e: TreeExpansionEvent) {
                // A collapse done by the user is remembered by study id; idDe gives null for tree
                // rows and for the root, so only study rows are recorded.
                if (!recargando) idDe(e.path)?.let { plegadosPorElTecnico.add(it) }
            }
            override fun treeExpanded(e: TreeExpansionEvent) {
                // Any expansion made outside a reload clears the mark, including the one the
                // selection listener performs when a study is picked.
                if (!recargando) idDe(e.path)?.let { plegadosPorElTecnico.remove(it) }
            }
        })

        // Selecting a study also expands it; with several rows selected, only the lead row (the
        // last one selected) drives the callback.
        arbol.addTreeSelectionListener {
            if (recargando) return@addTreeSelectionListener
            val n = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener
            when (val dato = n.userObject) {
                is NodoEstudio -> { arbol.expandPath(TreePath(n.path)); alElegirEstudio(dato.estudio) }
                is NodoArbol -> alElegirArbol(dato.estudio, dato.arbol)
            }
        }
        arbol.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = quizaMenu(e)
            override fun mouseReleased(e: MouseEvent) = quizaMenu(e)
            // isPopupTrigger is checked on both press and release because platforms differ on
            // which of the two opens the menu.
            private fun quizaMenu(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val fila = arbol.getRowForLocation(e.x, e.y)
                // A right-click on an unselected row replaces the selection with that row, while a
                // right-click inside the current multi-selection keeps it.
                if (fila >= 0 && !arbol.isRowSelected(fila)) arbol.setSelectionRow(fila)
                val n = arbol.lastSelectedPathComponent as? DefaultMutableTreeNode
                val menu = JPopupMenu()
                when (val dato = n?.userObject) {
                    is NodoEstudio -> alPedirMenu(menu, dato.estudio, null)
                    is NodoArbol -> alPedirMenu(menu, dato.estudio, dato.arbol)
                    else -> alPedirMenu(menu, null, null)
                }
                // The caller fills the menu; if it added nothing, no empty popup is shown.
                if (menu.componentCount > 0) menu.show(arbol, e.x, e.y)
            }
        })

        add(cabecera(), BorderLayout.NORTH)
        desplazamiento.border = null
        desplazamiento.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        desplazamiento.viewport.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // Si el ancho ya no es el que se usó al pintar las filas,
                // se vuelve a pintar el listado.
                val ahora = FilaDeArbol.anchoDisponible(desplazamiento)
                // The width is compared with the one last used by Pintor, because the two-line
                // text is laid out for a fixed width and has to be rebuilt when the panel narrows
                // or widens.
                if (ahora != anchoPintado) SwingUtilities.invokeLater { refrescar() }
            }
        })
        add(desplazamiento, BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel {
        val p = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(12, 12, 10, 12))
        }
        val titulo = Etiqueta("AHUSAMIENTO DEL FUSTE").apply {
            font = Tema.fuente(11f, true); foreground = Tema.TINTA_SUAVE
        }
        rotulo.apply { font = Tema.fuente(11.5f); foreground = Tema.TINTA_SUAVE }
        val arriba = JPanel(BorderLayout()).apply {
            background = Tema.PANEL; add(titulo, BorderLayout.NORTH); add(rotulo, BorderLayout.CENTER)
        }
        busqueda.toolTipText = Idiomas.t("Filtra por nombre del estudio, su nota, el árbol o la especie")
        busqueda.putClientProperty("JTextField.placeholderText", "Buscar")
        busqueda.preferredSize = Dimension(120, 27)
        busqueda.document.addDocumentListener(alEscribir { refrescar() })
        val fila = JPanel(BorderLayout(6, 0)).apply {
            background = Tema.PANEL; border = Tema.margen(8, 0, 0, 0)
            add(busqueda, BorderLayout.CENTER)
        }
        p.add(arriba, BorderLayout.NORTH); p.add(fila, BorderLayout.CENTER)
        return p
    }

    private var pie: JPanel? = null

    /** Añade un control al pie, que se crea la primera vez. */
    fun anadirAccion(control: Component) {
        // The footer panel is created and attached to SOUTH only on the first call; later calls
        // reuse it through pie.
        val p = pie ?: JPanel(FlujoQueEnvuelve(0, 6, 8)).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(
                Tema.separadorSuperior(), Tema.margen(0, 8, 0, 8))
            this@ArbolAhusamiento.add(this, BorderLayout.SOUTH)
            pie = this
        }
        p.add(control)
        p.revalidate()
    }

    /** Selecciona de una vez todos los estudios que se ven. */
    fun elegirTodos() {
        // Only the top-level study rows are gathered, not their trees; setting the paths fires the
        // selection listener, so the last study becomes the lead row and is expanded and reported.
        val caminos = (0 until raiz.childCount).map { TreePath((raiz.getChildAt(it) as DefaultMutableTreeNode).path) }
        if (caminos.isNotEmpty()) arbol.selectionPaths = caminos.toTypedArray()
    }

    /** Cuántos estudios se están viendo. */
    fun cuantosSeVen(): Int = raiz.childCount

    /** Avisa de todo cambio de selección, también durante las recargas. */
    fun alCambiarSeleccion(oyente: () -> Unit) {
        // This listener does not check recargando, so it also runs for the clears and restorations
        // done inside refrescar.
        arbol.addTreeSelectionListener { oyente() }
    }

    /** Los estudios marcados; los árboles sueltos no cuentan. */
    fun elegidos(): List<EstudioAhusamiento> = (arbol.selectionPaths ?: emptyArray())
        .mapNotNull { (it.lastPathComponent as? DefaultMutableTreeNode)?.userObject }
        .filterIsInstance<NodoEstudio>().map { it.estudio }

    /**
     * Both the lead selection and the rest are captured before removeAllChildren, because
     * rebuilding the model discards the current selection paths.
     */
    fun refrescar() {
        val filtro = busqueda.text.orEmpty()
        val elegido = seleccion()
        val otrosElegidos = (arbol.selectionPaths ?: emptyArray())
            .mapNotNull { (it.lastPathComponent as? DefaultMutableTreeNode)?.userObject }.filter { it !== elegido }
        recargando = true
        raiz.removeAllChildren()
        val visibles = InventariosAhusamiento.lista.filter { e ->
            EtiquetasAhusamiento.coincide(e, filtro) && Proyectos.seVe(Proyectos.ref("ahusamiento", e.id))
        }
        for (e in visibles) {
            val nodoEstudio = DefaultMutableTreeNode(NodoEstudio(e))
            // Los árboles, ordenados por su id.
            for (a in e.arboles.sortedBy { it.id }) nodoEstudio.add(DefaultMutableTreeNode(NodoArbol(e, a)))
            raiz.add(nodoEstudio)
        }
        modelo.reload()
        // Se abren los estudios que el técnico no plegó; con filtro de
        // búsqueda se abren todos.
        for (i in 0 until raiz.childCount) {
            val n = raiz.getChildAt(i) as DefaultMutableTreeNode
            val estudio = (n.userObject as NodoEstudio).estudio
            // For example, a study the user collapsed stays collapsed with an empty search box,
            // but is opened while any non-blank text is typed.
            if (filtro.isNotBlank() || estudio.id !in plegadosPorElTecnico)
                arbol.expandPath(TreePath(n.path))
        }
        // The flag is lowered before the label is updated; restaurar raises it again for each path
        // it re-adds.
        recargando = false
        val total = InventariosAhusamiento.lista.size
        // For example, 3 visible out of 5 gives "3 de 5", 5 out of 5 gives "5 en total", and an
        // empty inventory gives the "none yet" text.
        rotulo.text = when {
            total == 0 -> "todavía no hay ninguno"
            visibles.size == total -> "$total en total"
            else -> "${visibles.size} de $total"
        }
        // Se devuelve la selección que había antes de recargar.
        for (otro in otrosElegidos) restaurar(otro)
        if (elegido != null) restaurar(elegido)
    }

    /**
     * Returns false when the study is not currently listed, for instance because the search
     * filters it out.
     */
    fun desplegado(idEstudio: String): Boolean = nodoDe(idEstudio)?.let {
        arbol.isExpanded(TreePath(it.path))
    } ?: false

    private fun idDe(camino: TreePath?): String? =
        ((camino?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? NodoEstudio)?.estudio?.id

    private fun seleccion(): Any? =
        (arbol.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject

    /**
     * Matches the old userObject by study id, and also by tree id for a tree row, because the
     * rebuild created new wrapper objects; addSelectionPath keeps the rows already restored.
     */
    private fun restaurar(anterior: Any?) {
        recargando = true
        when (anterior) {
            is NodoEstudio -> nodoDe(anterior.estudio.id)?.let { arbol.addSelectionPath(TreePath(it.path)) }
            is NodoArbol -> nodoDeArbol(anterior.estudio.id, anterior.arbol.id)?.let { arbol.addSelectionPath(TreePath(it.path)) }
        }
        recargando = false
    }

    /**
     * A linear scan over the visible studies; it returns null when the id is filtered out or
     * absent.
     */
    private fun nodoDe(idEstudio: String): DefaultMutableTreeNode? {
        for (i in 0 until raiz.childCount) {
            val n = raiz.getChildAt(i) as DefaultMutableTreeNode
            if ((n.userObject as NodoEstudio).estudio.id == idEstudio) return n
        }
        return null
    }

    private fun nodoDeArbol(idEstudio: String, idArbol: String): DefaultMutableTreeNode? {
        val padre = nodoDe(idEstudio) ?: return null
        for (j in 0 until padre.childCount) {
            val hoja = padre.getChildAt(j) as DefaultMutableTreeNode
            // Children of a study node always hold NodoArbol, so this cast holds by construction.
            if ((hoja.userObject as NodoArbol).arbol.id == idArbol) return hoja
        }
        return null
    }

    /**
     * Rebuilds first so that the lookup sees the current list; if the study is hidden by the
     * search or by project tags, nothing is selected.
     */
    fun elegir(estudio: EstudioAhusamiento) {
        refrescar()
        val n = nodoDe(estudio.id) ?: return
        arbol.expandPath(TreePath(n.path)); arbol.selectionPath = TreePath(n.path); arbol.scrollPathToVisible(TreePath(n.path))
    }

    fun elegirArbol(idEstudio: String, idArbol: String) {
        refrescar()
        // No explicit expand is done here: JTree expands the parent of a selected path by default,
        // which makes the leaf row visible.
        val n = nodoDeArbol(idEstudio, idArbol) ?: return
        arbol.selectionPath = TreePath(n.path); arbol.scrollPathToVisible(TreePath(n.path))
    }

    /**
     * Pinta cada fila en dos líneas (ver FilaDeArbol). La barra de un árbol
     * cambia de color si el inventario tiene sospechas sobre él.
     */
    private inner class Pintor : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(t: JTree, valor: Any?, sel: Boolean, exp: Boolean,
            hoja: Boolean, fila: Int, foco: Boolean): Component {
            // The superclass call sets the selection state and default colours before the icon and
            // HTML text are overwritten below.
            super.getTreeCellRendererComponent(t, valor, sel, exp, hoja, fila, foco)
            val dato = (valor as? DefaultMutableTreeNode)?.userObject
            val tinta = if (sel) Color.WHITE else Tema.TINTA
            val suave = if (sel) Color(224, 213, 200) else Tema.TINTA_SUAVE
            // Each painted row stores the width it used, which the viewport resize listener
            // compares against.
            val ancho = FilaDeArbol.anchoDisponible(desplazamiento).also { anchoPintado = it }
            when (dato) {
                is NodoEstudio -> {
                    icon = FilaDeArbol.Barra(Tema.CORTEZA_PLACA, 5, 30)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasAhusamiento.nombre(dato.estudio),
                        EtiquetasAhusamiento.resumen(dato.estudio),
                        tinta, suave, 13, ancho)
                }
                is NodoArbol -> {
                    // The tree's id is looked up in the sospechas of the study's computed result;
                    // a missing key or an empty collection keeps the normal RESINA bar.
                    val revisar = InventariosAhusamiento.calcular(dato.estudio)
                        .sospechas[dato.arbol.id].orEmpty().isNotEmpty()
                    icon = FilaDeArbol.Barra(if (revisar) Tema.AVISO else Tema.RESINA, 5, 28)
                    text = FilaDeArbol.dosLineas(
                        EtiquetasAhusamiento.nombre(dato.arbol),
                        EtiquetasAhusamiento.resumen(dato.arbol),
                        tinta, suave, 12, ancho)
                }
            }
            background = Tema.PANEL; backgroundNonSelectionColor = Tema.PANEL
            backgroundSelectionColor = Tema.CORTEZA_ACTIVO; borderSelectionColor = Tema.CORTEZA_ACTIVO
            // Non-opaque, so the panel background shows through instead of the renderer filling
            // its own rectangle.
            isOpaque = false
            return this
        }
    }

    /** El ancho con el que fue pintado lo escrito: si el panel lo cambió,
     *  el listado entero se calcula de nuevo (ver refrescar()). */
    private var anchoPintado = 0
}
