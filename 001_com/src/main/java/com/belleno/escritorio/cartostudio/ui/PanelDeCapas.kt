/*
 * A Swing panel that lists the layers and layer groups of the map held by `estudio`, with a name
 * filter on top, action buttons and a transparency slider below, and a right-click menu per row.
 * `refrescar` reads `estudio.composicion` into a model of `Fila` rows, placing each group header
 * where its first layer falls and its layers under it. Every edit builds a changed copy of the
 * composition and passes it to `estudio.cambiar`. The `Estudio` change listener then rebuilds the
 * rows. The `refrescando` flag stops the selection and slider listeners from writing back to
 * `estudio` while the panel resets them itself. Mouse hit zones in `mousePressed` use the same
 * pixel offsets that `FilaDibujada` paints with, so the two must change together.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.Seleccion
import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.GrupoDeCapas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.EstadoDeSincronizacion
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.OrigenDeCapa
import com.belleno.escritorio.cartostudio.datos.Sincronia
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.render.SuperficieJava2D
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.EstilosRapidos
import com.belleno.escritorio.cartostudio.simbologia.PlacaDePunto
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.panelQueEnvuelve

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.util.UUID

import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities

/**
 * La lista de las capas del mapa, sus grupos y sus controles.
 *
 * La capa activa no la guarda la lista sino [Estudio]: la lista la refleja al refrescarse y la fija
 * al elegir una fila.
 */
class PanelDeCapas(
    private val estudio: Estudio,
    private val acciones: AccionesDeCapa
) : JPanel(BorderLayout()) {

    /** Lo que el panel pide hacer al resto del programa con una capa. */
    interface AccionesDeCapa {
        /**
         * The first six methods have no body and must be implemented. `editar`,
         * `verEnVistaDeMapa`, `verElegidos` and `informar` default to doing nothing, so an
         * implementer may leave them out.
         */
        fun agregarCapas()
        fun simbologia(capaId: String)
        fun etiquetas(capaId: String)
        fun tabla(capaId: String)
        fun propiedades(capaId: String)
        fun zoomACapa(capaId: String)

        /**
         * The context menu calls this with the list as `ancla` and the coordinates, in list space,
         * of the click that opened the menu.
         */
        fun editar(capaId: String, ancla: Component, x: Int, y: Int) {}

        /** Enseña la capa en la vista de mapa. */
        fun verEnVistaDeMapa(capaId: String) {}

        /** Enseña los elementos elegidos. */
        fun verElegidos() {}

        /** Un aviso para el usuario. */
        fun informar(texto: String) {}
    }

    /** Lo que la lista muestra: un grupo o una capa del mapa. */
    sealed class Fila {
        /**
         * A group header row. Its visibility and expanded state are toggled through
         * `cambiarGrupo`.
         */
        data class Grupo(val g: GrupoDeCapas) : Fila()
        /**
         * `enGrupo` makes the row indent 16 px, both when it is painted and when clicks are
         * hit-tested.
         */
        data class Capa(val cm: CapaEnMapa, val enGrupo: Boolean) : Fila()
    }

    /**
     * The model is cleared and rebuilt by `refrescar`. Its indices are row positions, not
     * positions in `composicion.capas`, because group headers are interleaved and the filter can
     * hide rows.
     */
    private val modelo = DefaultListModel<Fila>()
    val lista: JList<Fila> = object : JList<Fila>(modelo) {
        // La marca de dónde caerá la fila arrastrada.
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            // The marker is painted only while a drag has both a source row and a target row.
            if (origenDelArrastre < 0 || destinoDelArrastre < 0) return
            val r = getCellBounds(destinoDelArrastre, destinoDelArrastre) ?: return
            // Dragging down draws the line at the bottom edge of the target row, and dragging up
            // draws it at the top edge. This matches `mover`, which inserts after the target when
            // `desde < hasta`. For example, dragging row 1 onto row 3 draws the line under row 3.
            val y = if (origenDelArrastre < destinoDelArrastre) r.y + r.height - 1 else r.y
            g.color = Tema.RESINA
            // The bar is 2 px tall and inset 4 px on each side, centred on `y`.
            g.fillRect(4, y - 1, width - 8, 2)
        }
    }

    /**
     * These are written by the mouse adapter and read by `paintComponent`. A value of -1 means no
     * drag is in progress.
     */
    internal var origenDelArrastre = -1
    internal var destinoDelArrastre = -1
    private val buscador = JTextField()
    /**
     * The range runs 0–100, and the layer's opacity 0.0–1.0 is shown multiplied by 100.
     */
    private val opacidad = JSlider(0, 100, 100)
    private val rotuloOpacidad = Etiqueta("Transparencia")
    /**
     * This is true while the panel itself changes the selection or the slider, so their listeners
     * do not push those programmatic values back into `estudio`.
     */
    private var refrescando = false

    init {
        background = Tema.PANEL
        // Single selection, because every button and menu action works on one layer.
        lista.selectionMode = ListSelectionModel.SINGLE_SELECTION
        lista.cellRenderer = Dibujante()
        // Matches the 36 px height that `FilaDibujada` asks for.
        lista.fixedCellHeight = 36
        lista.background = Tema.PANEL

        // Selecting a group row leaves `capaElegida` as it was. Only layer rows change it.
        lista.addListSelectionListener {
            // Intermediate selection events and the ones fired during `refrescar` are ignored.
            if (!it.valueIsAdjusting && !refrescando) {
                (lista.selectedValue as? Fila.Capa)?.let { f -> estudio.capaElegida = f.cm.capaId }
                refrescarOpacidad()
            }
        }

        val raton = object : MouseAdapter() {
            // The row where the current press began. It becomes -1 when the press hit a control,
            // so that a drag cannot start from a checkbox, swatch or "Aa".
            private var origen = -1

            override fun mousePressed(e: MouseEvent) {
                val idx = lista.locationToIndex(e.point)
                // `locationToIndex` returns the nearest row even for a point below the last one,
                // so the bounds check drops clicks on empty space.
                if (idx < 0 || !lista.getCellBounds(idx, idx).contains(e.point)) return
                origen = idx
                val fila = modelo[idx]

                // La casilla de la izquierda, tras la sangría, enciende o apaga la fila.
                val x = e.x - (if (fila is Fila.Capa && fila.enGrupo) 16 else 0)
                when {
                    // The checkbox zone is tested first, so it wins for both layer rows and group
                    // rows.
                    SwingUtilities.isLeftMouseButton(e) && x in 2..22 -> {
                        when (fila) {
                            is Fila.Capa -> cambiarCapa(fila.cm.copy(visible = !fila.cm.visible))
                            is Fila.Grupo -> cambiarGrupo(fila.g.copy(visible = !fila.g.visible))
                        }
                        origen = -1
                    }
                    // La “Aa” de la derecha enciende o apaga las etiquetas.
                    SwingUtilities.isLeftMouseButton(e) && fila is Fila.Capa && e.x >= lista.width - 34 -> {
                        cambiarCapa(
                            fila.cm.copy(
                                etiquetas = fila.cm.etiquetas.copy(
                                    activa = !fila.cm.etiquetas.activa
                                )
                            )
                        )
                        origen = -1
                    }
                    // Un clic en la muestra abre la simbología.
                    SwingUtilities.isLeftMouseButton(e) && fila is Fila.Capa && x in 26..58 &&
                            e.clickCount == 1 -> {
                        // `invokeLater` defers the call until the current mouse event has been
                        // handled.
                        SwingUtilities.invokeLater { acciones.simbologia(fila.cm.capaId) }
                        origen = -1
                    }
                }
                // This makes the drag source visible to the marker painter.
                origenDelArrastre = origen
                // Swing raises the popup trigger on press on some platforms and on release on
                // others, so both handlers check it.
                if (e.isPopupTrigger) menu(e, idx)
            }

            override fun mouseDragged(e: MouseEvent) {
                if (origen < 0) return
                // Rows hidden by the filter would make the drop position ambiguous, so no target
                // is tracked while a search is active.
                if (buscador.text.isNotBlank()) return // con la lista filtrada no se ordena
                val destino = lista.locationToIndex(e.point)
                // The list repaints only when the target row actually changes.
                if (destino != destinoDelArrastre) {
                    destinoDelArrastre = destino
                    lista.repaint()
                }
            }

            override fun mouseReleased(e: MouseEvent) {
                val destino = lista.locationToIndex(e.point)
                // The marker is cleared before any early return, so it never stays on screen after
                // a release.
                destinoDelArrastre = -1
                origenDelArrastre = -1
                lista.repaint()
                // A popup on release also cancels any drag in progress.
                if (e.isPopupTrigger) { menu(e, destino); origen = -1; return }
                if (origen < 0) return
                // A release below the last row gives that last row as the target. Dropping a row
                // on itself does nothing.
                if (destino >= 0 && destino != origen && buscador.text.isBlank()) {
                    mover(origen, destino)
                }
                origen = -1
            }

            override fun mouseClicked(e: MouseEvent) {
                // A double click on a layer opens its symbology, and on a group it folds or
                // unfolds the group.
                if (e.clickCount != 2) return
                val idx = lista.locationToIndex(e.point)
                if (idx < 0) return
                when (val f = modelo.getElementAt(idx)) {
                    is Fila.Capa -> acciones.simbologia(f.cm.capaId)
                    is Fila.Grupo -> cambiarGrupo(f.g.copy(expandido = !f.g.expandido))
                }
            }
        }
        lista.addMouseListener(raton)
        lista.addMouseMotionListener(raton)
        // JList asks the renderer component under the mouse for its tooltip, but only once the
        // list is registered. Here that component is a `FilaDibujada`.
        lista.toolTipText = "" // registra la lista para que se le pidan las ayudas

        val botones = panelQueEnvuelve(0, 4, 4)
        botones.border = Tema.margen(6, 6, 6, 6)
        // Each button is added to `botones` as it is built, so the order of the calls below is the
        // order on screen.
        fun b(texto: String, ayuda: String, accion: () -> Unit): Boton =
            Boton(texto, ayuda).apply {
                font = Tema.fuente(11.5f)
                addActionListener { accion() }
                botones.add(this)
            }
        b("Añadir", "Pon en este mapa capas de la biblioteca") { acciones.agregarCapas() }
        b("Quitar", "Quita la capa de este mapa. Sigue en la biblioteca") { quitar() }
        // Moves the chosen layer one place earlier in `composicion.capas`. The button text calls
        // that drawing on top.
        b("▲", "Sube la capa: se dibuja encima") { subir(-1) }
        b("▼", "Baja la capa: se dibuja debajo") { subir(+1) }
        // These buttons use `elegida()`, so they act on the last chosen layer when a group row, or
        // nothing, is selected.
        b("Simbología", "Colores, símbolos, líneas y rellenos de la capa") {
            elegida()?.let { acciones.simbologia(it) }
        }
        b("Etiquetas", "Qué dice cada elemento y cómo se ve") {
            elegida()?.let { acciones.etiquetas(it) }
        }
        b("Tabla", "La tabla de atributos de la capa") {
            elegida()?.let { acciones.tabla(it) }
        }
        b("Zoom", "Encuadra el mapa en esta capa") {
            elegida()?.let { acciones.zoomACapa(it) }
        }
        opacidad.background = Tema.PANEL
        opacidad.toolTipText = Idiomas.t("Transparencia de la capa en este mapa")
        // A slider value of 40 writes an opacity of 0.4. The change is passed with a per-layer
        // key, such as `opacidad:<capaId>`, and is skipped while the panel is refreshing the
        // slider.
        opacidad.addChangeListener {
            if (refrescando) return@addChangeListener
            val cm = elegidaEnMapa() ?: return@addChangeListener
            cambiarCapa(cm.copy(opacidad = opacidad.value / 100.0), clave = "opacidad:${cm.capaId}")
        }
        val pie = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(4, 8, 4, 8))
            rotuloOpacidad.font = Tema.fuente(11f)
            add(rotuloOpacidad, BorderLayout.WEST)
            add(opacidad, BorderLayout.CENTER)
        }
        val sur = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            add(botones, BorderLayout.CENTER)
            add(pie, BorderLayout.SOUTH)
        }

        buscador.putClientProperty("JTextField.placeholderText", Idiomas.t("Buscar una capa"))
        buscador.toolTipText = Idiomas.t("Escribe parte del nombre: la lista enseña solo las que coinciden")
        // Every edit to the search text rebuilds the list.
        buscador.document.addDocumentListener(alEscribir { refrescar() })
        add(JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(6, 8, 4, 8)
            add(buscador, BorderLayout.CENTER)
        }, BorderLayout.NORTH)
        add(JScrollPane(lista).apply { border = null }, BorderLayout.CENTER)
        add(sur, BorderLayout.SOUTH)

        // Composition, open and selection changes rebuild the rows. Other kinds of change are
        // ignored.
        estudio.alCambiar {
            when (it) {
                Estudio.Cambio.COMPOSICION, Estudio.Cambio.ABIERTA, Estudio.Cambio.SELECCION -> refrescar()
                else -> Unit
            }
        }
        // Library changes only repaint. Names, element counts and sync state are read from
        // `Biblioteca` at paint time, and the repaint is posted to the event thread.
        Biblioteca.alCambiar { SwingUtilities.invokeLater { lista.repaint() } }
        // Fills the list once at construction.
        refrescar()
    }

    /** La capa (de la biblioteca) que los botones tratan: la seleccionada, o la última que se eligió. */
    fun elegida(): String? = (lista.selectedValue as? Fila.Capa)?.cm?.capaId ?: estudio.capaElegida

    /** La capa elegida tal como está en este mapa, no la de la biblioteca. */
    private fun elegidaEnMapa(): CapaEnMapa? = elegida()?.let { estudio.composicion.capaEnMapa(it) }

    /**
     * With no chosen layer the slider is disabled and shows 100. An opacity of 0.35 shows as 35.
     * The flag keeps the `ChangeListener` from writing that value back.
     */
    private fun refrescarOpacidad() {
        refrescando = true
        val cm = elegidaEnMapa()
        opacidad.isEnabled = cm != null
        opacidad.value = ((cm?.opacidad ?: 1.0) * 100).toInt()
        refrescando = false
    }

    /** Vuelve a leer el mapa y rehace la lista. */
    fun refrescar() {
        // The flag must be set before `clear()`, whose selection events would otherwise reach the
        // listener. `capaElegida` is read first so it can be reselected afterwards.
        refrescando = true
        val elegida = estudio.capaElegida
        modelo.clear()
        val c = estudio.composicion
        // Remembers which groups already have a header, so each group is emitted once, at the
        // position of its first layer in `capas`.
        val vistos = LinkedHashSet<String>()
        // The query and each layer name pass through the same `Expresion.normal`, and a blank
        // query lets every layer through.
        val filtro = Expresion.normal(buscador.text.trim())

        fun pasa(cm: CapaEnMapa): Boolean =
            filtro.isEmpty() || Expresion.normal(cm.nombre()).contains(filtro)

        for (cm in c.capas) {
            // A layer whose `grupo` matches no group in `grupos` is listed as an ungrouped row.
            val g = cm.grupo?.let { id -> c.grupos.firstOrNull { it.id == id } }
            if (g == null) {
                if (pasa(cm)) modelo.addElement(Fila.Capa(cm, enGrupo = false))
                continue
            }
            if (!vistos.add(g.id)) continue
            // Members are gathered from the whole of `capas`. A group's layers therefore appear
            // together under its header even when they are not adjacent in `capas`.
            val suyas = c.capas.filter { it.grupo == g.id }
                .filter { pasa(it) }
            // While filtering, a group with no matching layer loses its header too. Without a
            // filter, `suyas` always contains at least `cm`.
            if (suyas.isEmpty() && filtro.isNotEmpty()) continue
            modelo.addElement(Fila.Grupo(g))
            // An active filter shows a group's matches even when the group is folded.
            if (g.expandido || filtro.isNotEmpty()) suyas.forEach { modelo.addElement(Fila.Capa(it, true)) }
        }

        (0 until modelo.size).firstOrNull { (modelo[it] as? Fila.Capa)?.cm?.capaId == elegida }
            ?.let { lista.selectedIndex = it }
        // The flag is cleared before `refrescarOpacidad`, which sets and clears it itself.
        refrescando = false
        refrescarOpacidad()
    }

    // ---- operaciones sobre el mapa -----------------------------------------------------------

    private fun cambiarCapa(cm: CapaEnMapa, clave: String? = null) =
        estudio.cambiar(estudio.composicion.conCapa(cm), clave)

    /**
     * Replaces the group that has the same id and leaves every other group and all layers as they
     * are.
     */
    private fun cambiarGrupo(g: GrupoDeCapas) {
        val c = estudio.composicion
        estudio.cambiar(c.copy(grupos = c.grupos.map { if (it.id == g.id) g else it }))
    }

    /**
     * Only the composition loses the layer, and the library keeps it. A group the layer belonged
     * to stays in `grupos` even if it is now empty.
     */
    private fun quitar() {
        val id = elegida() ?: return
        val c = estudio.composicion
        estudio.cambiar(c.copy(capas = c.capas.filterNot { it.capaId == id }))
        estudio.capaElegida = null
    }

    /**
     * Swaps the layer with its neighbour in `capas` and keeps its `grupo`, so it can step past a
     * group's boundary. With `i` = 2 and `paso` = -1, it swaps with index 1. A move past either
     * end does nothing.
     */
    private fun subir(paso: Int) {
        val id = elegida() ?: return
        val c = estudio.composicion
        val i = c.capas.indexOfFirst { it.capaId == id }
        val j = i + paso
        if (i < 0 || j < 0 || j >= c.capas.size) return
        val nueva = c.capas.toMutableList()
        nueva[i] = nueva[j].also { nueva[j] = nueva[i] }
        estudio.cambiar(c.copy(capas = nueva))
    }

    /** Mover capa arrastrada: a qué grupo y a qué hueco depende de dónde se suelta. */
    private fun mover(desde: Int, hasta: Int) {
        // Only layer rows can be moved. Dragging a group header has no effect.
        val origen = modelo[desde] as? Fila.Capa ?: return
        val c = estudio.composicion
        // Soltada sobre un grupo, va junto a su primera capa; sobre una capa, entra en
        // su grupo —si lo tiene— y donde está esa capa.
        val destinoCapa = when (val f = modelo[hasta]) {
            is Fila.Capa -> f.cm.capaId
            is Fila.Grupo -> c.capas.firstOrNull { it.grupo == f.g.id }?.capaId
        } ?: return
        if (destinoCapa == origen.cm.capaId) return
        val lista = c.capas.toMutableList()
        // The target id differs from the source, which was checked just above, so this removes
        // exactly the dragged layer.
        val quitada = lista.removeAt(lista.indexOfFirst { it.capaId == origen.cm.capaId })
        // The moved layer takes the target layer's group, and becomes ungrouped if the target has
        // none.
        val grupoDestino = c.capaEnMapa(destinoCapa)?.grupo
        // desde and hasta are row indices, group rows included, but only their order is used here.
        // The target is never the dragged layer itself, so indexOfFirst finds it in the
        // shortened list.
        val pos = lista.indexOfFirst { it.capaId == destinoCapa }.let { if (desde < hasta) it + 1 else it }
        // The clamp keeps the index valid. After removal, a list of 4 with its target at index 3,
        // dragged downwards, gives `pos` 4 and appends at the end.
        lista.add(pos.coerceIn(0, lista.size), quitada.copy(grupo = grupoDestino))
        estudio.cambiar(c.copy(capas = lista))
    }

    // ---- menú contextual --------------------------------------------------------------------

    /** Pone la capa en un grupo: uno que ya existe o, con “Grupo nuevo”, uno recién hecho. */
    private fun agrupar(cm: CapaEnMapa) {
        // The choices are every group name followed by the "new group" entry, which is also the
        // default.
        val c = estudio.composicion
        val opciones = c.grupos.map { it.nombre } + Idiomas.t("Grupo nuevo")
        val elegido = JOptionPane.showInputDialog(
            this, Idiomas.t("¿En qué grupo va la capa?"), Idiomas.t("Agrupar"), JOptionPane.QUESTION_MESSAGE, null,
            opciones.toTypedArray(), opciones.first()
        ) as? String ?: return
        // Groups are matched by name, so the first group with the chosen name is used. The
        // new-group entry leads to the name prompt unless an existing group bears that same name.
        val g = c.grupos.firstOrNull { it.nombre == elegido } ?: run {
            // Cancelling the name prompt abandons the whole operation. A blank name becomes the
            // translated "Grupo".
            val n = JOptionPane.showInputDialog(this, Idiomas.t("Nombre del grupo:"), Idiomas.t("Grupo"))?.trim()
                ?.ifBlank { Idiomas.t("Grupo") } ?: return
            GrupoDeCapas(nombre = n)
        }
        // The new group is appended to `grupos` only when it is not already there.
        val grupos = if (c.grupos.any { it.id == g.id }) c.grupos else c.grupos + g
        estudio.cambiar(
            c.copy(
                capas = c.capas.map { if (it.capaId == cm.capaId) it.copy(grupo = g.id) else it },
                grupos = grupos
            )
        )
    }

    /** Duplica la capa en la biblioteca con un nombre libre y la pone en el mapa junto a la original. */
    private fun duplicar(cm: CapaEnMapa) {
        val capa = Biblioteca.capa(cm.capaId) ?: return
        // The copy gets a fresh id, a free name, an empty origin key and a new Sincronia. A layer that
        // came from the phone becomes ARCHIVO.
        val copia = capa.copy(
            id = UUID.randomUUID().toString(),
            nombre = Biblioteca.nombreLibre("${capa.nombre} ${Idiomas.t("(copia)")}"),
            origen = if (capa.origen.vieneDelTelefono) OrigenDeCapa.ARCHIVO else capa.origen,
            claveDeOrigen = "",
            sincronia = Sincronia(),
            creadaMs = System.currentTimeMillis()
        )
        // The copy is saved in the library before the composition refers to it.
        Biblioteca.guardar(copia)
        val c = estudio.composicion
        // Inserting at the original's index puts the copy just before the original. If the
        // original is not in the composition, the copy goes first. `nombreEnMapa` is reset so the
        // copy shows its new library name, while the other map settings come from `cm`.
        val i = c.capas.indexOfFirst { it.capaId == cm.capaId }
        estudio.cambiar(
            c.copy(
                capas = c.capas.toMutableList()
                    .apply { add(maxOf(i, 0), cm.copy(capaId = copia.id, nombreEnMapa = null)) }
            )
        )
    }

    /**
     * The row is selected first. That fires the selection listener, which sets `capaElegida` for
     * layer rows, so `quitar` and the other actions see the right layer.
     */
    private fun menu(e: MouseEvent, i: Int) {
        if (i < 0) return
        lista.selectedIndex = i
        val m = JPopupMenu()
        fun item(t: String, accion: () -> Unit): JMenuItem =
            m.add(JMenuItem(Idiomas.t(t)).apply { addActionListener { accion() } })
        when (val f = modelo[i]) {
            is Fila.Capa -> {
                val id = f.cm.capaId
                item("Simbología") { acciones.simbologia(id) }
                // The quick-style submenu is added only when the layer has one, and image layers
                // have none.
                menuDeEstilosRapidos(f.cm)?.let { m.add(it) }
                item("Etiquetas") { acciones.etiquetas(id) }
                item("Tabla de atributos") { acciones.tabla(id) }
                item("Zoom a la capa") { acciones.zoomACapa(id) }
                item("Ver en la vista de mapa") { acciones.verEnVistaDeMapa(id) }
                item("Analizar la capa") {
                    DialogosDeDiseno.analizarCapa(
                        lista, estudio, id
                    ) { texto ->
                        acciones.informar(texto)
                    }
                }
                // Elegir elementos de la capa: todos o por un criterio.
                m.add(Idiomas.t("Elegir").let { etiqueta ->
                    JMenu(etiqueta).also { desplegable ->
                        desplegable.add(Idiomas.t("Todos sus elementos").let { o ->
                            JMenuItem(o).apply {
                                // Replaces the whole selection with every element index of this
                                // one layer.
                                addActionListener {
                                    // Todos los de esta capa, no los de todo el mapa.
                                    val capa = Biblioteca.capa(id)
                                        ?: return@addActionListener
                                    estudio.elegirElementos(
                                        Seleccion(
                                            mapOf(id to capa.elementos.indices.toSet())
                                        )
                                    )
                                    acciones.verEnVistaDeMapa(id)
                                }
                            }
                        })
                        desplegable.add(Idiomas.t("Por atributos").let { o ->
                            JMenuItem(o).apply {
                                addActionListener {
                                    val capa = Biblioteca.capa(id)
                                        ?: return@addActionListener
                                    // The layer is made the chosen one before the dialog runs.
                                    // Once it returns, the chosen elements are shown if any exist.
                                    estudio.capaElegida = id
                                    DialogosDeVista.porAtributos(
                                        lista, estudio, listOf(capa)
                                    ) { texto ->
                                        acciones.informar(texto)
                                    }
                                    if (!estudio.elementosElegidos.vacia) acciones.verElegidos()
                                }
                            }
                        })
                        // This entry is built only when there is a selection at the moment the
                        // menu opens.
                        if (!estudio.elementosElegidos.vacia) {
                            desplegable.add(Idiomas.t("Quitar lo elegido").let { o ->
                                JMenuItem(o).apply {
                                    addActionListener {
                                        estudio.elegirElementos(Seleccion())
                                    }
                                }
                            })
                        }
                    }
                })
                m.add(JMenu(Idiomas.t("Transparencia")).apply {
                    // The presets are transparency percentages. A box is ticked when the current
                    // value rounds to it, so opacity 0.5 ticks "50 %", and choosing 25 sets
                    // opacity to 0.75.
                    for (t in listOf(0, 25, 50, 75)) {
                        add(
                            JCheckBoxMenuItem(
                                "$t %", Math.round((1 - f.cm.opacidad) * 100).toInt() == t
                            ).apply {
                                addActionListener { cambiarCapa(f.cm.copy(opacidad = 1 - t / 100.0)) }
                            }
                        )
                    }
                })
                item(if (f.cm.etiquetas.activa) "Apagar las etiquetas" else "Encender las etiquetas") {
                    cambiarCapa(
                        f.cm.copy(etiquetas = f.cm.etiquetas.copy(activa = !f.cm.etiquetas.activa))
                    )
                }
                // Hides every other layer. Group visibility is not touched.
                item("Ver solo esta capa") {
                    val c = estudio.composicion
                    estudio.cambiar(c.copy(capas = c.capas.map { it.copy(visible = it.capaId == id) }))
                }
                item("Ver todas las capas") {
                    val c = estudio.composicion
                    estudio.cambiar(c.copy(capas = c.capas.map { it.copy(visible = true) }))
                }
                item("Editar la capa (recortar, borrar, ajustar)") {
                    // `e.x` and `e.y` belong to the click that opened the menu.
                    acciones.editar(id, lista, e.x, e.y)
                }
                m.addSeparator()
                item("Renombrar en este mapa") {
                    // A cancelled prompt returns null and a blank name is ignored. Either way
                    // nothing changes.
                    val n = JOptionPane.showInputDialog(
                        this@PanelDeCapas, Idiomas.t("Nombre de la capa en este mapa y en su leyenda:"),
                        f.cm.nombre()
                    )
                    if (!n.isNullOrBlank()) cambiarCapa(f.cm.copy(nombreEnMapa = n.trim()))
                }
                item(if (f.cm.bloqueada) "Desbloquear" else "Bloquear") {
                    cambiarCapa(f.cm.copy(bloqueada = !f.cm.bloqueada))
                }
                item(if (f.cm.enLeyenda) "Quitar de la leyenda" else "Poner en la leyenda") {
                    cambiarCapa(f.cm.copy(enLeyenda = !f.cm.enLeyenda))
                }
                item("Duplicar la capa") { duplicar(f.cm) }
                m.addSeparator()
                item("Agrupar con otra capa") { agrupar(f.cm) }
                // Offered only for grouped layers. The group stays in `grupos` even if this was
                // its last layer.
                if (f.cm.grupo != null) item("Sacar del grupo") {
                    cambiarCapa(f.cm.copy(grupo = null))
                }
                item("Quitar del mapa") { quitar() }
                m.addSeparator()
                item("Propiedades de la capa") { acciones.propiedades(id) }
            }
            is Fila.Grupo -> {
                item("Renombrar el grupo") {
                    val n = JOptionPane.showInputDialog(
                        this@PanelDeCapas, Idiomas.t("Nombre del grupo:"), f.g.nombre
                    )
                    if (!n.isNullOrBlank()) cambiarGrupo(f.g.copy(nombre = n.trim()))
                }
                item(if (f.g.expandido) "Plegar" else "Desplegar") {
                    cambiarGrupo(f.g.copy(expandido = !f.g.expandido))
                }
                // Deshacer el grupo no borra capas: las libera.
                item("Deshacer el grupo") {
                    // The layers keep their places in `capas`. Only their `grupo` is cleared, and
                    // the group entry is removed.
                    val c = estudio.composicion
                    estudio.cambiar(
                        c.copy(
                            capas = c.capas.map { if (it.grupo == f.g.id) it.copy(grupo = null) else it },
                            grupos = c.grupos.filterNot { it.id == f.g.id }
                        )
                    )
                }
            }
        }
        // The menu opens at the click position, relative to the list.
        m.show(lista, e.x, e.y)
    }

    /**
     * La clase de geometría de la capa: la de su tipo o, si es mixta o vacía, la común de sus
     * geometrías; polígono si no hay una.
     */
    private fun claseDe(capaId: String): Geometria.Clase {
        // A layer missing from the library is treated as a polygon layer.
        val capa = Biblioteca.capa(capaId) ?: return Geometria.Clase.POLIGONO
        val porFuente = capa.tipo.clase
        // The class of the source type is trusted unless it is MIXTA or VACIA. Only then are the
        // cached WGS84 geometries read.
        if (porFuente !in setOf(Geometria.Clase.MIXTA, Geometria.Clase.VACIA)) return porFuente
        return Geometria.claseComun(
            GeometriasEnCache.enWgs84(capa).map { Geometria.claseDe(it) }
        ).let { if (it in setOf(Geometria.Clase.MIXTA, Geometria.Clase.VACIA)) Geometria.Clase.POLIGONO else it }
    }

    /**
     * Los estilos rápidos de la capa como submenú, por su clase. Una capa de imagen no
     * tiene ninguno.
     */
    private fun menuDeEstilosRapidos(cm: CapaEnMapa): JMenu? {
        // Yields no submenu when the layer is missing from the library or is a raster.
        val capa = Biblioteca.capa(cm.capaId) ?: return null
        if (capa.raster != null) return null
        val clase = claseDe(cm.capaId)
        return JMenu(Idiomas.t("Estilo rápido")).also { sub ->
            for (r in EstilosRapidos.para(clase)) {
                sub.add(
                    JMenuItem(
                        Idiomas.t(r.nombre),
                        IconoDibujado(26) { g, lado ->
                            val k = 3.0
                            g.scale(k, k)
                            dibujarMuestra(g, k, clase, r.estilo, lado / k * 1.4, lado / k)
                        }
                    ).apply {
                        addActionListener {
                            // Se parte de la capa tal como está ahora en el mapa.
                            val mapa = estudio.composicion.capaEnMapa(cm.capaId) ?: return@addActionListener
                            cambiarCapa(
                                mapa.copy(
                                    simbologia = EstilosRapidos.aplicarASimbologia(mapa.simbologia, r, clase)
                                )
                            )
                        }
                    }
                )
            }
        }
    }

    /** El símbolo de UNA muestra, sobre cualquier superficie. */
    private fun dibujarMuestra(
        g: Graphics2D, k: Double, clase: Geometria.Clase, estilo: EstiloDeElemento,
        w: Double, h: Double
    ) {
        // The surface is built over the already-scaled graphics, with the scale factor `k` passed
        // along.
        val s = SuperficieJava2D(g, k, true)
        when (clase) {
            Geometria.Clase.PUNTO -> {
                // El tamaño se limita a lo que cabe en la muestra; el marcador, algo menos.
                val tamano = kotlin.math.min(
                    estilo.punto.tamanoMm,
                    h * if (estilo.punto.placa == PlacaDePunto.MARCADOR) 0.62 else 0.85
                )
                // Drawn at the centre, moved down by the style's own visual offset for the capped
                // size.
                estilo.punto.copy(tamanoMm = tamano).dibujar(
                    s, w / 2, h / 2 + estilo.punto.desplazamientoVisual(tamano)
                )
            }
            Geometria.Clase.LINEA -> {
                // An S-shaped cubic curve that runs from 0.8 in from the left at 70% height to 0.8
                // in from the right at 30% height.
                val eje = Path2D.Double().apply {
                    moveTo(0.8, h * 0.7); curveTo(w * 0.35, h * 0.1, w * 0.65, h * 0.95, w - 0.8, h * 0.3)
                }
                // A tamaño de icono, el grosor se limita a 0,9 mm.
                estilo.linea.copy(grosorMm = kotlin.math.min(estilo.linea.grosorMm, 0.9)).dibujar(s, eje)
            }
            else -> estilo.poligono.dibujar(
                s, Rectangle2D.Double(0.6, 0.6, w - 1.2, h - 1.2)
            )
        }
    }

    /**
     * Builds a new `FilaDibujada` for each call and reuses no component.
     */
    private inner class Dibujante : ListCellRenderer<Fila> {
        override fun getListCellRendererComponent(
            list: JList<out Fila>?, value: Fila?, index: Int, isSelected: Boolean, cellHasFocus: Boolean
        ): Component = FilaDibujada(value, isSelected)
    }

    private inner class FilaDibujada(private val fila: Fila?, private val elegida: Boolean) : JComponent() {
        /**
         * The same 16 px indent that `mousePressed` removes before hit-testing.
         */
        private val sangria = if (fila is Fila.Capa && fila.enGrupo) 16 else 0

        init {
            val fm = getFontMetrics(Tema.fuente(12.5f, true))
            val fmD = getFontMetrics(Tema.fuente(10.5f))
            val ancho = fm.stringWidth(texto())
            val det = (fila as? Fila.Capa)?.let { fmD.stringWidth(detalle(it.cm)) } ?: 0
            // The width is the indent, plus 66 px for the checkbox, swatch and gap (text starts at
            // `sangria + 66`), plus the wider of the two text lines, plus 44 px for the sync dot
            // and "Aa". Ungrouped, with a 120 px name and a 90 px detail, that gives 230.
            preferredSize = Dimension(sangria + 66 + maxOf(ancho, det) + 44, 36)
            toolTipText = when (fila) {
                is Fila.Capa -> Idiomas.t(
                    "Clic en la muestra: simbología. Clic en Aa: etiquetas. " +
                        "Arrastra para cambiar el orden."
                )
                else -> null
            }
        }

        /** El segundo renglón: lo que hace diferente a esta de las demás capas del mapa. */
        private fun detalle(cm: CapaEnMapa): String {
            // A layer missing from the library gets a warning instead of its details. Its name is
            // painted in the error colour as well.
            val capa = Biblioteca.capa(cm.capaId) ?: return Idiomas.t("La capa ya no está en la biblioteca")
            val partes = mutableListOf<String>()
            partes += if (capa.raster != null) Idiomas.t("Imagen") else Idiomas.conValores("%s elemento(s)", capa.elementos.size)
            // Transparency is listed only when the opacity is under 0.999. An opacity of 0.8 is
            // listed as 20.
            if (cm.opacidad < 0.999) partes += Idiomas.conValores("transparencia %s %%", Math.round((1 - cm.opacidad) * 100))
            if (cm.bloqueada) partes += Idiomas.t("bloqueada")
            if (!cm.enLeyenda) partes += Idiomas.t("fuera de la leyenda")
            return partes.joinToString("  ·  ")
        }

        private fun texto(): String = when (fila) {
            is Fila.Grupo -> (if (fila.g.expandido) "▼ " else "► ") + fila.g.nombre
            is Fila.Capa -> fila.cm.nombre()
            null -> ""
        }

        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            Tema.suavizarTexto(g)
            // The selected row is filled with the highlight colour and every other row with the
            // panel colour.
            g.color = if (elegida) Tema.REALCE else Tema.PANEL
            g.fillRect(0, 0, width, height)
            // Una línea separa cada fila de la siguiente.
            g.color = Tema.LINEA
            g.drawLine(8, height - 1, width - 8, height - 1)
            // A null row gets only its background and separator.
            val f = fila ?: return
            val visible = when (f) { is Fila.Capa -> f.cm.visible; is Fila.Grupo -> f.g.visible }
            val cy = height / 2
            g.color = Tema.LINEA
            // The checkbox sits at `sangria + 5`, inside the 2..22 click zone. When the row is
            // visible it is filled and a white tick is drawn over it.
            g.drawRoundRect(sangria + 5, cy - 7, 14, 14, 4, 4)
            if (visible) {
                g.color = Tema.RESINA
                g.fillRoundRect(sangria + 5, cy - 7, 15, 15, 4, 4)
                g.color = Color.WHITE
                g.stroke = BasicStroke(2f)
                g.drawPolyline(intArrayOf(sangria + 8, sangria + 11, sangria + 16), intArrayOf(cy, cy + 3, cy - 4), 3)
            }
            when (f) {
                is Fila.Grupo -> {
                    g.font = Tema.fuente(12.5f, true)
                    g.color = Tema.TINTA
                    g.drawString(texto(), sangria + 28, cy + 5)
                }
                is Fila.Capa -> {
                    val capa = Biblioteca.capa(f.cm.capaId)
                    // La muestra de la simbología.
                    val x0 = sangria + 26
                    // The 32 × 22 swatch starts at `sangria + 26`, which matches the click zone
                    // 26..58 that opens the symbology.
                    val caja = RoundRectangle2D.Double(x0.toDouble(), cy - 11.0, 32.0, 22.0, 6.0, 6.0)
                    g.color = Color.WHITE
                    g.fill(caja)
                    if (capa != null) {
                        // At most the first three symbology entries are shown. The second element
                        // of each pair is the style that gets drawn.
                        val entradas = f.cm.simbologia.entradas().take(3)
                        val clase = claseDe(capa.id)
                        if (capa.raster != null) {
                            // Una imagen lleva el icono de su tipo.
                            Iconos.deTipo(capa.tipo).paintIcon(this, g, x0 + 7, cy - 9)
                        } else if (entradas.isNotEmpty()) {
                            // Hasta tres entradas de la simbología, cada una en su franja.
                            val g2 = g.create() as Graphics2D
                            g2.clip(caja)
                            // Each entry gets an equal strip. With two entries each strip is 16 px
                            // wide and, at scale 3.2, the sample is 5 by about 6.88 units.
                            val ancho = 32.0 / entradas.size
                            for ((k, par) in entradas.withIndex()) {
                                // A fresh graphics object per strip keeps each translate and scale
                                // from building up. Each one is disposed after drawing.
                                val g3 = g2.create() as Graphics2D
                                g3.translate(x0 + k * ancho, cy - 11.0)
                                val kk = 3.2
                                g3.scale(kk, kk)
                                dibujarMuestra(g3, kk, clase, par.second, ancho / kk, 22.0 / kk)
                                g3.dispose()
                            }
                            g2.dispose()
                        }
                    }
                    g.color = Tema.LINEA
                    g.stroke = BasicStroke(1f)
                    g.draw(caja)
                    // A layer missing from the library is written in the error colour, and a
                    // hidden layer in soft ink and italics.
                    g.color = when {
                        capa == null -> Tema.ERROR
                        f.cm.visible -> Tema.TINTA
                        else -> Tema.TINTA_SUAVE
                    }
                    g.font = if (f.cm.visible) Tema.fuente(12.5f) else Tema.fuente(12.5f).deriveFont(java.awt.Font.ITALIC)
                    // The name sits above the centre line and the detail line sits below it, both
                    // starting 40 px past the swatch's left edge.
                    g.drawString(texto(), x0 + 40, cy - 2)
                    g.color = Tema.TINTA_SUAVE
                    g.font = Tema.fuente(10.5f)
                    g.drawString(detalle(f.cm), x0 + 40, cy + 12)
                    // “Aa”: las etiquetas, encendidas o no.
                    g.font = Tema.fuente(12f, true)
                    g.color = if (f.cm.etiquetas.activa) Tema.TINTA else Color(200, 194, 184)
                    // The "Aa" text is drawn in soft ink or a pale grey depending on whether the
                    // labels are on. Its click zone starts 6 px to its left.
                    g.drawString("Aa", width - 28, cy + 5)
                    // The sync dot appears only for states other than `SOLO_LOCAL` and
                    // `SINCRONIZADO`, just left of the "Aa" text.
                    capa?.estado()
                        ?.takeIf {
                            it != EstadoDeSincronizacion.SOLO_LOCAL &&
                                it != EstadoDeSincronizacion.SINCRONIZADO
                        }
                        ?.let {
                            g.color = Iconos.colorDe(it)
                            g.fillOval(width - 38, cy - 4, 8, 8)
                        }
                }
            }
        }
    }
}
