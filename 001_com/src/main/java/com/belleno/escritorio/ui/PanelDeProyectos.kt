package com.belleno.escritorio.ui

import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Tema.Peso
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Panel con la lista de proyectos: buscador, una fila por proyecto con sus
 * acciones, y el botón de crear uno nuevo.
 *
 * @param alElegir recibe el proyecto elegido, o null para «Todos los proyectos».
 * @param alCerrar se llama al pulsar Esc.
 * @param alPedirAcciones pide el menú de acciones de un proyecto en el punto dado de la lista.
 * @param alNuevo se llama con el botón «Nuevo proyecto».
 */
class PanelDeProyectos(
    private val alElegir: (Proyectos.Proyecto?) -> Unit,
    private val alCerrar: () -> Unit,
    private val alPedirAcciones: (Proyectos.Proyecto, Component, Int, Int) -> Unit,
    private val alNuevo: () -> Unit,
) : JPanel(BorderLayout()) {

    internal val buscador = JTextField()
    internal val modelo = DefaultListModel<Fila>()
    internal val lista = JList(modelo)
    private val sinCoincidencias = JLabel().apply {
        horizontalAlignment = SwingConstants.CENTER
        foreground = Tema.TINTA_SUAVE
        font = Tema.fuente(12.5f)
    }
    /** El centro del panel: o la lista o la nota de «no hay coincidencias». */
    private val tarjetas = CardLayout()
    private val centro = JPanel(tarjetas)
    /** Fila por la que pasa el ratón, para el resaltado de puntero. */
    private var bajoElRaton = -1
    private val subtitulo = JLabel()
    /**
     * Kept in a field so soltar can pass the same instance. invokeLater runs the refill on the
     * event thread.
     */
    private val alCambiarProyectos: () -> Unit = { SwingUtilities.invokeLater { rellenar() } }
    /** Alto del centro, medido una sola vez con las primeras filas. */
    private var altoFijo = 0

    /** Una fila de la lista: un proyecto, o null en «Todos los proyectos». */
    class Fila(val p: Proyectos.Proyecto?)

    init {
        background = Tema.PANEL
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Tema.LINEA),
            BorderFactory.createEmptyBorder(0, 0, 0, 0),
        )

        // Cabecera: título, número de proyectos y buscador.
        val cabecera = JPanel(BorderLayout(0, 10)).apply {
            isOpaque = false
            border = Tema.margen(16, 18, 10, 18)
        }
        val titulo = Etiqueta("Proyectos").apply {
            font = Tema.fuente(16f, Peso.FUERTE); foreground = Tema.TINTA
        }
        subtitulo.font = Tema.fuente(12f)
        subtitulo.foreground = Tema.TINTA_SUAVE
        val textos = JPanel(BorderLayout(0, 2)).apply { isOpaque = false }
        textos.add(titulo, BorderLayout.NORTH)
        textos.add(subtitulo, BorderLayout.SOUTH)
        cabecera.add(textos, BorderLayout.NORTH)
        buscador.apply {
            font = Tema.fuente(13f)
            putClientProperty("JTextField.placeholderText", Idiomas.t("Buscar proyecto"))
            putClientProperty("JTextField.showClearButton", true)
            putClientProperty("JComponent.roundRect", true)
            // BorderLayout stretches SOUTH to full width, so only the 34 height counts.
            preferredSize = Dimension(10, 34)
        }
        cabecera.add(buscador, BorderLayout.SOUTH)
        add(cabecera, BorderLayout.NORTH)

        // La lista.
        lista.apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer = Dibujante()
            background = Tema.PANEL
            border = Tema.margen(2, 10, 6, 10)
        }
        val desplazable = JScrollPane(lista).apply {
            border = null
            verticalScrollBar.unitIncrement = 18
            // No horizontal scrolling. Long names wrap through enLineas instead.
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }
        centro.isOpaque = false
        centro.add(desplazable, "lista")
        val vacia = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = Tema.margen(24, 18, 24, 18)
        }
        vacia.add(sinCoincidencias, BorderLayout.CENTER)
        centro.add(vacia, "vacia")
        add(centro, BorderLayout.CENTER)

        // Pie: la pista sobre las acciones y el botón de crear.
        val pie = JPanel(BorderLayout(10, 0)).apply {
            isOpaque = true; background = Tema.FONDO
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Tema.LINEA),
                Tema.margen(10, 18, 10, 14),
            )
        }
        pie.add(Parrafo("Clic derecho o los tres puntos de un proyecto: qué contiene, datos y nombre.").apply {
            font = Tema.fuente(11.5f)
            foreground = Tema.TINTA_SUAVE
            setSize(268, 10)
        }, BorderLayout.CENTER)
        pie.add(Boton("Nuevo proyecto", "Crear un proyecto nuevo y abrirlo").apply {
            font = Tema.fuente(12.5f, Peso.MEDIA)
            background = Tema.RESINA; foreground = Color.WHITE
            putClientProperty("JButton.buttonType", "roundRect")
            // Not focusable, so focus stays in the search field.
            isFocusable = false
            addActionListener { alNuevo() }
        }, BorderLayout.EAST)
        add(pie, BorderLayout.SOUTH)

        buscador.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = rellenar()
            override fun removeUpdate(e: DocumentEvent) = rellenar()
            override fun changedUpdate(e: DocumentEvent) = rellenar()
        })

        // Teclado: flechas y avance de página mueven la selección; Enter
        // elige, Esc cierra.
        val teclas = object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    // Consuming stops JList's own key bindings from moving the selection a second
                    // time and stops the caret from moving in the search field.
                    KeyEvent.VK_UP   -> { mover(-1); e.consume() }
                    KeyEvent.VK_DOWN -> { mover(1); e.consume() }
                    KeyEvent.VK_PAGE_UP   -> { mover(-6); e.consume() }
                    KeyEvent.VK_PAGE_DOWN -> { mover(6); e.consume() }
                    KeyEvent.VK_ENTER -> { elegirSeleccionada(); e.consume() }
                    KeyEvent.VK_ESCAPE -> { alCerrar(); e.consume() }
                }
            }
        }
        /**
         * The same handler is on both, so arrows, Enter and Esc work while typing.
         */
        buscador.addKeyListener(teclas)
        lista.addKeyListener(teclas)

        // Ratón: el clic izquierdo elige; el clic derecho o los tres puntos
        // piden las acciones. Solo cuenta un clic dentro de una fila.
        lista.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // locationToIndex also returns the nearest row for a point below the last one, so
                // the bounds check discards clicks in empty space.
                val i = lista.locationToIndex(e.point).takeIf {
                    it >= 0 && lista.getCellBounds(it, it).contains(e.point)
                } ?: return
                val fila = modelo[i]
                lista.selectedIndex = i
                // The rightmost ZONA_DE_ACCIONES pixels of the row count as the three-dots area.
                // For a cell at x = 10 and 420 wide, a click at x ≥ 390 asks for the actions.
                val zonaDeAcciones = e.x >= lista.getCellBounds(i, i).x + lista.getCellBounds(i, i).width - ZONA_DE_ACCIONES
                if (fila.p != null && (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger || zonaDeAcciones)) {
                    alPedirAcciones(fila.p, lista, e.x, e.y)
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    alElegir(fila.p)
                }
            }
            override fun mouseExited(e: MouseEvent) { bajoElRaton = -1; lista.repaint() }
        })
        lista.addMouseMotionListener(object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                val i = lista.locationToIndex(e.point).takeIf {
                    it >= 0 && lista.getCellBounds(it, it).contains(e.point)
                } ?: -1
                // Repaints only when the hovered row changes.
                if (i != bajoElRaton) { bajoElRaton = i; lista.repaint() }
            }
        })
        lista.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        Proyectos.alCambiar(alCambiarProyectos)
        rellenar()
    }

    /**
     * Width is always ANCHO. Only the height follows the layout.
     */
    override fun getPreferredSize(): Dimension = Dimension(ANCHO, super.getPreferredSize().height)

    /**
     * Undoes the Proyectos.alCambiar registration made in init. Call it when the panel is
     * discarded.
     */
    fun soltar() {
        Proyectos.dejarDeOir(alCambiarProyectos)
    }

    /** Pone el foco en el buscador. */
    fun enfocarBuscador() = SwingUtilities.invokeLater { buscador.requestFocusInWindow() }

    internal fun rellenar() {
        val todos = Proyectos.todos()
        val abierto = Proyectos.activo()
        subtitulo.text = Idiomas.conValores(if (todos.size == 1) "%s proyecto en este equipo" else "%s proyectos en este equipo", todos.size)
        val texto = VentanaDeProyectos.normal(buscador.text.trim())
        val filas = ArrayList<Fila>()
        if (texto.isEmpty() || VentanaDeProyectos.normal(Idiomas.t("Todos los proyectos")).contains(texto)) {
            filas += Fila(null)                                 // «Todos los proyectos» va arriba
        }
        // Matches name, site or owner. A missing key is treated as an empty string.
        todos.filter { p ->
            texto.isEmpty() || listOf(p.nombre, p.datos["sitio"] ?: "", p.datos["propietario"] ?: "")
                .any { VentanaDeProyectos.normal(it).contains(texto) }
        }.forEach { filas += Fila(it) }

        modelo.clear(); filas.forEach { modelo.addElement(it) }
        if (filas.isEmpty()) {
            sinCoincidencias.text = Idiomas.conValores("Ningún proyecto coincide con «%s».", buscador.text.trim())
            tarjetas.show(centro, "vacia")
        } else {
            tarjetas.show(centro, "lista")
            // Al entrar, el proyecto abierto; al filtrar, el primero.
            val elegido = if (texto.isEmpty())
                filas.indexOfFirst { it.p?.id == abierto?.id }.coerceAtLeast(0) else 0
            lista.selectedIndex = elegido
            // Deferred until after the refill and pack. Scrolling to the top first leaves the
            // chosen row as low as it can be while still visible.
            SwingUtilities.invokeLater { lista.ensureIndexIsVisible(0); lista.ensureIndexIsVisible(elegido) }
        }
        // Row indices changed, so the old hover index would highlight the wrong row.
        bajoElRaton = -1
        // El alto se mide una sola vez, para que filtrar no cambie el tamaño del panel.
        if (altoFijo == 0) {
            // Sums the preferred heights of up to FILAS_A_LA_VISTA rows, plus 10. For example, 7
            // rows of 50 give 360. If the first fill has no rows, the height stays at 120 for
            // good.
            val alto = (0 until minOf(modelo.size(), FILAS_A_LA_VISTA)).fold(0) { suma, it ->
                suma + lista.cellRenderer.getListCellRendererComponent(lista, modelo[it], it, false, false)
                    .preferredSize.height
            } + 10
            altoFijo = maxOf(alto, 120)
        }
        // Fixed, so filtering never changes the panel size.
        centro.preferredSize = Dimension(ANCHO, altoFijo)
        revalidate(); repaint()
        // Resizes the window to the new preferred size. Before the panel is in a window there is
        // none.
        SwingUtilities.getWindowAncestor(this)?.pack()
    }

    /** Anda [paso] filas y no se sale de la lista. */
    private fun mover(paso: Int) {
        if (modelo.isEmpty) return
        // With no selection (-1), down gives row 0 and up is clamped to 0. Page down from row 3 of
        // 5 stops at row 4.
        val nuevo = (lista.selectedIndex + paso).coerceIn(0, modelo.size() - 1)
        lista.selectedIndex = nuevo
        lista.ensureIndexIsVisible(nuevo)
    }

    internal fun elegirSeleccionada() {
        // With no selection, Enter chooses the first row. With an empty list it does nothing.
        val i = lista.selectedIndex.takeIf { it >= 0 } ?: if (modelo.isEmpty) return else 0
        modelo[i].let { fila -> alElegir(fila.p) }
    }

    /** Una fila de la lista: el icono, el nombre, una línea de detalle, la
     *  pastilla «En uso» y los tres puntos. Si el nombre no cabe, se parte. */
    private inner class Dibujante : JPanel(BorderLayout(12, 0)), ListCellRenderer<Fila> {
        private val icono = JLabel()
        private val nombre = JLabel().apply { font = Tema.fuente(13.5f, Peso.MEDIA) }
        private val detalle = JLabel().apply { font = Tema.fuente(11.5f) }
        // A la derecha: la pastilla «En uso» y los tres puntos.
        private val derecha = JPanel().apply { isOpaque = false; layout = FlowLayout(FlowLayout.RIGHT, 6, 0) }
        private val enUso = PastillaDeUso()
        private val puntos = JLabel(TresPuntos()).apply {
            horizontalAlignment = SwingConstants.CENTER
            preferredSize = Dimension(26, 26)
        }
        private var fondo: Color? = null
        private var marco: Color? = null
        init {
            isOpaque = false; border = Tema.margen(8, 10, 8, 6)
            val textos = JPanel(BorderLayout(0, 2)).apply { isOpaque = false }
            textos.add(nombre, BorderLayout.NORTH); textos.add(detalle, BorderLayout.SOUTH)
            derecha.add(enUso); derecha.add(puntos)
            add(icono, BorderLayout.WEST); add(textos, BorderLayout.CENTER); add(derecha, BorderLayout.EAST)
        }

        /**
         * One instance paints every row, so every field is set again on each call and nothing
         * carries over from the previous row.
         */
        override fun getListCellRendererComponent(
            list: JList<out Fila>, valor: Fila, indice: Int, seleccionada: Boolean, foco: Boolean,
        ): Component {
            val p = valor.p
            val abierto = Proyectos.activo()
            val soyEl = p?.id == abierto?.id

            // El icono: proyecto del teléfono, proyecto normal, o todos.
            val clave = if (p == null) "todos" else if (p.idDelTelefono.isNotBlank()) "proyecto_telefono" else "proyecto"
            // The per-project tone applies only to projects not from the phone.
            icono.icon = IconoDeModulo(clave, 15, 30,
                if (p != null && p.idDelTelefono.isBlank()) IconoDeModulo.tonoDeProyecto(p.id) else null).apply { activo = soyEl }

            // Ancho del texto: la lista menos los márgenes de la fila (10 y 6),
            // el icono (30), el hueco (12) y lo de la derecha.
            val ancho = (if (list.width > 0) list.width else ANCHO) -
                list.insets.left - list.insets.right - 10 - 6 - 30 - 12 - ANCHO_DERECHA
            val crudo = p?.nombre ?: Idiomas.t("Todos los proyectos")
            nombre.text = enLineas(crudo, nombre.getFontMetrics(nombre.font), ancho)
            nombre.foreground = Tema.TINTA

            detalle.text = if (p == null) {
                Idiomas.conValores(if (Proyectos.todos().size == 1) "Los inventarios, capas y mapas de %s proyecto" else "Los inventarios, capas y mapas de los %s proyectos", Proyectos.todos().size)
            } else if (p.idDelTelefono.isNotBlank()) "${VentanaDeProyectos.resumen(p)} · ${Idiomas.t("Del teléfono")}" else VentanaDeProyectos.resumen(p)
            detalle.foreground = Tema.TINTA_SUAVE

            enUso.isVisible = soyEl
            puntos.isVisible = p != null
            puntos.toolTipText = Idiomas.t("Más acciones")

            fondo = when {
                seleccionada -> Tema.REALCE
                indice == bajoElRaton -> Tema.ALBURA.let { Color(it.red, it.green, it.blue, 150) }
                else -> null
            }
            marco = if (soyEl) Tema.RESINA else null
            return this
        }

        override fun paintComponent(g0: Graphics) {
            // Works on a copy, so the hints do not leak into g0.
            val g = g0.create() as Graphics2D
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Inset 2 px top and bottom, so adjacent rows show a gap. The outline is one pixel
            // shorter because its stroke reaches one past the height.
            fondo?.let { g.color = it; g.fillRoundRect(0, 2, width - 1, height - 4, 12, 12) }
            marco?.let { g.color = Color(it.red, it.green, it.blue, 150); g.drawRoundRect(0, 2, width - 1, height - 5, 12, 12) }
            g.dispose()
            // The panel is not opaque, so super does not paint over the rounded background.
            super.paintComponent(g0)
        }
    }

    companion object {
        const val ANCHO = 460
        /** Cuántas filas se miden para fijar el alto del panel. */
        const val FILAS_A_LA_VISTA = 7
        /** Ancho reservado a la derecha de cada fila: la pastilla «En uso» y
         *  los tres puntos. */
        const val ANCHO_DERECHA = 110
        /** Franja del borde derecho de una fila en la que un clic pide las acciones. */
        const val ZONA_DE_ACCIONES = 40

        /**
         * Parte [texto] en líneas que quepan en [ancho] y lo devuelve como
         * HTML para el renderer; si ya cabe, lo devuelve tal cual.
         */
        fun enLineas(texto: String, fm: FontMetrics, ancho: Int): String {
            // Text that fits, or an unknown width, is returned without HTML.
            if (ancho <= 0 || fm.stringWidth(texto) <= ancho) return texto
            val lineas = ArrayList<String>()
            var actual = ""
            for (palabra in texto.split(" ")) {
                var aPoner = palabra
                // Una palabra que no cabe sola se parte a trozos.
                while (fm.stringWidth(aPoner) > ancho) {
                    if (actual.isNotEmpty()) { lineas += actual; actual = "" }
                    var corte = aPoner.length - 1
                    while (corte > 1 && fm.stringWidth(aPoner.substring(0, corte)) > ancho) corte--
                    lineas += aPoner.substring(0, corte)
                    aPoner = aPoner.substring(corte)
                }
                val prueba = if (actual.isEmpty()) aPoner else "$actual $aPoner"
                if (fm.stringWidth(prueba) <= ancho) actual = prueba
                else { lineas += actual; actual = aPoner }
            }
            if (actual.isNotEmpty()) lineas += actual
            // Each line is escaped before joining, so the <br> separators stay markup.
            return "<html>" + lineas.joinToString("<br>") { it.enLineasEsc() } + "</html>"
        }

        // Escapa lo que el HTML del renderer interpretaría.
        private fun String.enLineasEsc() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }

    /** La pastilla «En uso» del proyecto abierto. */
    private class PastillaDeUso : JLabel() {
        init { font = Tema.fuente(10.5f, Peso.MEDIA); horizontalAlignment = SwingConstants.CENTER }
        /**
         * Always returns the translated label, so setText has no visible effect.
         */
        override fun getText(): String = Idiomas.t("En uso")
        override fun getPreferredSize(): Dimension {
            val fm = getFontMetrics(font)
            // 8 px padding on each side. The height is fixed at 20, matching the painted pill.
            return Dimension(fm.stringWidth(text) + 16, 20)
        }
        override fun paintComponent(g0: Graphics) {
            val g = g0.create() as Graphics2D
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val r = Tema.RESINA
            g.color = Color(r.red, r.green, r.blue, 40)
            // The pill is vertically centred. An arc equal to the height gives fully round ends.
            g.fillRoundRect(0, (height - 20) / 2, width - 1, 20, 20, 20)
            g.color = r.darker()
            g.font = font
            val fm = g.fontMetrics
            Tema.suavizarTexto(g)
            g.drawString(
                text,
                (width - fm.stringWidth(text)) / 2,
                (height - fm.height) / 2 + fm.ascent,
            )
            g.dispose()
        }
    }

    /** Los tres puntos de cada fila: el tirador del menú de acciones. */
    private class TresPuntos : Icon {
        override fun getIconWidth() = 18
        override fun getIconHeight() = 18
        override fun paintIcon(c: Component?, g0: Graphics, x: Int, y: Int) {
            val g = g0.create() as Graphics2D
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = Tema.TINTA_SUAVE
            // Three 4 px dots at x + 2, x + 8 and x + 14 end at 18, the icon width.
            for (i in 0..2) g.fillOval(x + 2 + i * 6, y + 7, 4, 4)
            g.dispose()
        }
    }
}
