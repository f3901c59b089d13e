package com.belleno.escritorio.ui

import com.belleno.escritorio.proyecto.Proyectos

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Graphics2D

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Barra lateral del escritorio: arriba la marca con el botón que pliega la barra; debajo,
 * desplazables, la sección de proyectos y los módulos agrupados. Al pie se pinta el bosque.
 *
 * @param modulos qué cajones ofrece (en el orden en que aparecen).
 * @param alElegir lo que pasa al pulsar uno.
 */
class BarraLateral(
    private val modulos: List<Modulo>,
    private val alElegir: (Modulo) -> Unit,
) : PanelCorteza() {

    /**
     * Rows are keyed by module id. With duplicate ids, only the last row is reachable from
     * seleccionar.
     */
    private val entradas = LinkedHashMap<String, EntradaModulo>()
    private var activo: String? = null

    /** Lo que hace el botón de plegar. */
    var alPlegar: (() -> Unit)? = null

    /** El botón de plegar, junto a la marca. */
    internal val botonPlegar = BotonDeMenu("Plegar la barra para dar más espacio", { alPlegar?.invoke() })

    /** La sección de proyectos, encima de los módulos; se rehace al cambiar los proyectos. */
    private val proyectos = SeccionDeProyectos()

    init {
        layout = BorderLayout()
        preferredSize = java.awt.Dimension(ANCHO, 0)
        minimumSize = java.awt.Dimension(190, 0)

        val columna = ListaQueSigueElAncho().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = Tema.margen(2, 0, 14, 0)
            // La sección de proyectos va PRIMERO, por encima de todos los módulos.
            add(proyectos)
            add(Box.createVerticalStrut(8))
            // Groups follow the enum declaration order, not the order of modulos. Within a group,
            // the list order is kept, and a group with no modules gets no header.
            Modulo.Grupo.entries.forEach { grupo ->
                val delGrupo = modulos.filter { it.grupo == grupo }
                if (delGrupo.isEmpty()) return@forEach
                add(CabeceraDeGrupo(grupo.etiqueta))
                delGrupo.forEach { m ->
                    EntradaModulo(m).also { entradas[m.id] = it }.let(::add)
                }
                add(Box.createVerticalStrut(6))
            }
            // Aire bajo la última fila; el glue empuja los módulos hacia arriba.
            add(Box.createVerticalStrut(70))
            // The glue takes any spare height so the rows stay packed at the top when the list is
            // shorter than the viewport.
            add(Box.createVerticalGlue())
        }
        val desplazable = JScrollPane(columna).apply {
            // Scroll pane and viewport are transparent so the bar's background and the forest show
            // through the list.
            isOpaque = false; viewport.isOpaque = false; border = null; viewportBorder = null
            horizontalScrollBarPolicy = javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBarPolicy = javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            verticalScrollBar.unitIncrement = 18
            // Barra de desplazamiento fina sobre la banda.
            Tema.barraSobreLaBanda(verticalScrollBar, 7)
        }

        // La marca queda QUIETA y el desplazamiento lo lleva solo la lista de abajo.
        add(marca(), BorderLayout.NORTH)
        add(desplazable, BorderLayout.CENTER)
    }

    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)
        // The forest fills a 120 px band at the bottom. It is painted after the background but
        // before the children, so the rows draw over it.
        Bosque.pintar(g as Graphics2D, 0, height - ALTO_DEL_BOSQUE, width, ALTO_DEL_BOSQUE, Color.WHITE, 0.10f)
    }

    private fun marca(): JPanel {
        val fila = JPanel(BorderLayout(6, 0)).apply {
            isOpaque = false
            border = Tema.margen(14, 8, 12, 8)
        }
        val textos = JPanel(BorderLayout(0, 1)).apply {
            isOpaque = false
            add(Etiqueta("Arboleda").apply {
                font = Tema.conSeparacion(Tema.fuente(17f, true), 0.01)
                foreground = Color.WHITE
            }, BorderLayout.NORTH)
            add(Etiqueta("Desktop Professional").apply {
                font = Tema.conSeparacion(Tema.fuente(9f, Tema.Peso.MEDIA), 0.12)
                foreground = Color(
                    minOf(255, Tema.RESINA.red + 40),
                    minOf(255, Tema.RESINA.green + 40),
                    minOf(255, Tema.RESINA.blue + 40),
                )
            }, BorderLayout.SOUTH)
        }
        // El logo del programa.
        val logo = javax.swing.JLabel(javax.swing.ImageIcon(Icono.dibujar(30)))
        val marca = JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            add(logo, BorderLayout.WEST)
            add(textos, BorderLayout.CENTER)
        }
        fila.add(botonPlegar, BorderLayout.WEST)
        fila.add(marca, BorderLayout.CENTER)
        return fila
    }

    /** Marca el módulo activo y avisa con [alElegir]. */
    fun seleccionar(id: String) {
        activo = id
        entradas.forEach { (mid, e) -> e.marcarActivo(mid == id) }
        // The active id is stored and every row updated even for an unknown id. The callback only
        // fires when a row with that id exists.
        entradas[id]?.let { alElegir(it.modulo) }
    }

    fun activo(): String? = activo

    // ---------------------------------------------------------------------

    /** Cabecera de un bloque de módulos: etiqueta en tinta tenue y una línea fina. */
    private class CabeceraDeGrupo(texto: String) : JPanel(BorderLayout()) {
        private val rotulo = Etiqueta(texto, true).also {
            it.font = Tema.conSeparacion(Tema.fuente(9.5f, Tema.Peso.MEDIA), 0.16)
            it.foreground = Tema.paleta.rotuloLateral
        }
        init {
            isOpaque = false
            border = Tema.margen(12, 20, 6, 16)
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = java.awt.Dimension(Int.MAX_VALUE, 32)
            add(rotulo, BorderLayout.WEST)
        }
        override fun paintComponent(g0: java.awt.Graphics) {
            super.paintComponent(g0)
            // A copy of the Graphics is used so the colour change does not leak to the caller.
            val g = g0.create() as Graphics2D
            val x = rotulo.x + rotulo.width + 8
            val y = rotulo.y + rotulo.height / 2
            // The rule is drawn only if there is room between the label end plus an 8 px gap and
            // the 16 px right margin.
            if (x < width - 16) {
                g.color = Color(Tema.paleta.rotuloLateral.red, Tema.paleta.rotuloLateral.green, Tema.paleta.rotuloLateral.blue, 70)
                g.drawLine(x, y, width - 16, y)
            }
            g.dispose()
        }
    }

    /**
     * Realce de una fila de la barra: píldora de fondo si es la activa o está bajo el
     * ratón (más tenue en ese caso), y lengüeta del color [marca] si es la activa.
     */
    private fun pintarRealce(c: javax.swing.JComponent, g: java.awt.Graphics, activa: Boolean,
                              encima: Boolean, marca: java.awt.Color, izquierda: Int = 10, derecha: Int = 8) {
        // Rows that are neither active nor hovered paint no highlight at all.
        if (!activa && !encima) return
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = if (activa) Tema.CORTEZA_ACTIVO else java.awt.Color(255, 255, 255, 18)
        g2.fillRoundRect(izquierda, 1, c.width - izquierda - derecha, c.height - 2, 12, 12)
        if (activa) {
            g2.color = marca
            // The tab is 3 px wide, inset 8 px top and bottom from the row.
            g2.fillRoundRect(izquierda, 8, 3, c.height - 16, 3, 3)
        }
        g2.dispose()
    }

    /** El texto de la barra, algo transparente, para los detalles. */
    private val tenue: Color
        get() = Tema.LATERAL_TEXTO.let { Color(it.red, it.green, it.blue, 175) }

    private inner class EntradaModulo(val modulo: Modulo) : JPanel(BorderLayout()) {
        internal val icono = IconoDeModulo(modulo.id, 16, 26)
        private val etiqueta = Etiqueta(modulo.titulo)
        internal var elRatonEncima = false
        private var esElActivo = false

        /**
         * This override supplies the translated text. The untranslated assignment in init only
         * serves to register the row for tooltips.
         */
        override fun getToolTipText(): String? = Idiomas.t(modulo.descripcion)

        override fun paintComponent(g: java.awt.Graphics) {
            // The highlight is painted before super so the icon and text land on top. The row is
            // non-opaque, so super does not cover it.
            pintarRealce(this, g, esElActivo, elRatonEncima, icono.tono)
            super.paintComponent(g)
        }

        init {
            isOpaque = false
            // The height is capped so BoxLayout does not stretch rows to fill the column. The
            // width is unbounded so rows span it.
            maximumSize = java.awt.Dimension(Int.MAX_VALUE, ALTO_ENTRADA)
            preferredSize = java.awt.Dimension(ANCHO, ALTO_ENTRADA)
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            // All children of the Y-axis BoxLayout use the same left alignment. Mixed alignments
            // would shift them sideways.
            alignmentX = Component.LEFT_ALIGNMENT
            toolTipText = modulo.descripcion
            etiqueta.icon = icono
            etiqueta.iconTextGap = 11
            etiqueta.font = Tema.fuente(13.0f, Tema.Peso.NORMAL)
            etiqueta.foreground = Tema.LATERAL_TEXTO
            // Icono y texto a la izquierda, con más aire a la izquierda (la lengüeta)
            // que a la derecha.
            etiqueta.border = Tema.margen(0, 18, 0, 10)
            etiqueta.horizontalAlignment = javax.swing.SwingConstants.LEFT
            add(etiqueta, BorderLayout.CENTER)

            // Pulsar elige el módulo; pasar el ratón por encima lo realza.
            addMouseListener(object : java.awt.event.MouseAdapter() {
                // Selection happens on press of any button, not on click.
                override fun mousePressed(e: java.awt.event.MouseEvent) = seleccionar(modulo.id)
                override fun mouseEntered(e: java.awt.event.MouseEvent) { elRatonEncima = true; icono.encima = true; repaint() }
                override fun mouseExited(e: java.awt.event.MouseEvent) { elRatonEncima = false; icono.encima = false; repaint() }
            })
        }

        fun marcarActivo(si: Boolean) {
            esElActivo = si
            icono.activo = si
            etiqueta.foreground = if (si) Color.WHITE else Tema.LATERAL_TEXTO
            etiqueta.font = Tema.fuente(13.0f, if (si) Tema.Peso.MEDIA else Tema.Peso.NORMAL)
            repaint()
        }
    }

    private class FlechaDeCambio(private val derecha: Boolean = false) : javax.swing.Icon {
        override fun getIconWidth() = 12
        override fun getIconHeight() = 14
        override fun paintIcon(c: java.awt.Component?, g0: java.awt.Graphics, x: Int, y: Int) {
            val g = g0.create() as Graphics2D
            g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = Color(Tema.LATERAL_TEXTO.red, Tema.LATERAL_TEXTO.green, Tema.LATERAL_TEXTO.blue, 200)
            g.stroke = java.awt.BasicStroke(1.6f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
            // derecha draws one right-pointing chevron. The default draws an up and a down chevron
            // stacked.
            if (derecha) {
                g.drawPolyline(intArrayOf(x + 4, x + 8, x + 4), intArrayOf(y + 3, y + 7, y + 11), 3)
            } else {
                g.drawPolyline(intArrayOf(x + 2, x + 6, x + 10), intArrayOf(y + 5, y + 2, y + 5), 3)
                g.drawPolyline(intArrayOf(x + 2, x + 6, x + 10), intArrayOf(y + 9, y + 12, y + 9), 3)
            }
            g.dispose()
        }
    }

    /**
     * Cabecera de la sección de proyectos: a la izquierda el rótulo "Proyectos" (que abre
     * la ventana de proyectos) con la pastilla del total a su lado, y el botón "+" al final.
     */
    private inner class CabeceraDeProyectos(cuantos: Int) : JPanel(BorderLayout()) {
        init {
            isOpaque = false
            border = Tema.margen(8, 12, 4, 6)
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = java.awt.Dimension(Int.MAX_VALUE, 38)
            // "Proyectos" a secas, sin el conteo (el número va en la pastilla).
            val rotulo = Etiqueta("Proyectos", true).apply {
                font = Tema.conSeparacion(Tema.fuente(9.5f, Tema.Peso.MEDIA), 0.16)
                foreground = Tema.paleta.rotuloLateral
                cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
                toolTipText = Idiomas.t("Ver todos los proyectos")
                addMouseListener(object : java.awt.event.MouseAdapter() {
                    override fun mouseReleased(e: java.awt.event.MouseEvent) {
                        // A release outside the label, after dragging away, does not open the
                        // window.
                        if (contains(e.point)) VentanaDeProyectos.abrir(this@apply)
                    }
                })
            }
            // El CONTEO, aparte: una pastilla discreta junto al rótulo (vacía si no hay proyectos).
            val cifra = Pastilla(if (cuantos > 0) "$cuantos" else "",
                tinta = Tema.paleta.rotuloLateral).apply { border = Tema.margen(0, 6, 0, 0) }
            // El "+" para crear un proyecto nuevo.
            val mas = BotonDeProyectoNuevo(Color.WHITE).apply {
                preferredSize = java.awt.Dimension(26, 26)
            }
            val izquierda = JPanel(BorderLayout()).apply {
                isOpaque = false
                add(rotulo, BorderLayout.WEST)
                add(cifra, BorderLayout.CENTER)
            }
            add(izquierda, BorderLayout.WEST)
            add(mas, BorderLayout.EAST)
        }
    }

    /**
     * La sección de proyectos de la barra, sobre un fondo traslúcido redondeado: arriba la
     * cabecera ("Proyectos", su pastilla con el total y el "+"); debajo, la tarjeta del
     * proyecto abierto (o "Todos los proyectos").
     */
    private inner class SeccionDeProyectos : JPanel() {
        init {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            border = Tema.margen(2, 8, 6, 8)
            rehacer()
            // The rebuild is posted with invokeLater so it runs on the Swing event thread
            // whichever thread reports the change.
            Proyectos.alCambiar { javax.swing.SwingUtilities.invokeLater { rehacer() } }
        }

        fun rehacer() {
            removeAll()
            val todos = runCatching { Proyectos.todos() }.getOrElse { emptyList() }
            val abierto = runCatching { Proyectos.activo() }.getOrNull()
            // La cabecera arriba y la tarjeta debajo.
            add(CabeceraDeProyectos(todos.size))
            add(TarjetaDelAbierto(abierto, todos.size))
            add(Box.createVerticalStrut(4))
            // Children were replaced, so layout must be redone before the repaint.
            revalidate(); repaint()
        }

        override fun paintComponent(g0: java.awt.Graphics) {
            val g = g0.create() as Graphics2D
            g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            val x = 8
            // 8 px in from each side matches the section's side margins. The fill stops 4 px above
            // the bottom.
            val w = width - 16
            g.color = Color(255, 255, 255, 14)
            g.fillRoundRect(x, 0, w, height - 4, 14, 14)
            g.color = Color(255, 255, 255, 22)
            // drawRoundRect covers one extra pixel right and below, hence the w - 1 and height -
            // 5.
            g.drawRoundRect(x, 0, w - 1, height - 5, 14, 14)
            g.dispose()
        }
    }

    /**
     * La TARJETA del proyecto abierto: icono de color, nombre y resumen debajo. Click
     * izquierdo → abre la ventana de proyectos ([VentanaDeProyectos.abrir], anclada a
     * esta fila); botón derecho → menú de acciones. [p] nulo = "Todos los proyectos".
     */
    private inner class TarjetaDelAbierto(val p: Proyectos.Proyecto?, private val total: Int) : JPanel(BorderLayout(10, 0)) {
        internal var encima = false
        private val icono = IconoDeModulo(
            if (p == null) "todos" else if (p.idDelTelefono.isNotBlank()) "proyecto_telefono" else "proyecto",
            15, 30,
            // De proyecto, SU tono; nulo en la tarjeta de "todos" y en los del teléfono.
            if (p != null && p.idDelTelefono.isBlank()) IconoDeModulo.tonoDeProyecto(p.id) else null,
        ).apply { activo = true } // siempre "vivo": no hay lengüeta atenuada

        init {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            border = Tema.margen(7, 12, 7, 10)
            // Texto no vacío para que salga el globo; el texto real lo da getToolTipText().
            toolTipText = " "

            val fuente = Tema.fuente(13f, Tema.Peso.MEDIA)
            val nombre = javax.swing.JLabel(conSaltos(p?.nombre ?: Idiomas.t("Todos los proyectos"), fuente, ANCHO_TEXTO_TARJETA)).apply {
                font = fuente; foreground = java.awt.Color.WHITE
            }
            val detalle = javax.swing.JLabel(p?.let { VentanaDeProyectos.resumen(it) }
                    ?: Idiomas.conValores(if (total == 1) "%s proyecto" else "%s proyectos", total))
                .apply { font = Tema.fuente(11f); foreground = tenue }.also {
                    // Saltos de línea para que el resumen tampoco se salga.
                    it.text = conSaltos(it.text, it.font, ANCHO_TEXTO_TARJETA)
                }
            val textos = JPanel(BorderLayout(0, 1)).apply {
                isOpaque = false
                add(nombre, BorderLayout.NORTH)
                add(detalle, BorderLayout.CENTER)
            }
            add(javax.swing.JLabel(icono).apply {
                verticalAlignment = javax.swing.SwingConstants.TOP
                border = Tema.margen(2, 0, 0, 0)
            }, BorderLayout.WEST)
            add(textos, BorderLayout.CENTER)
            // A la derecha, la flecha de cambio.
            add(javax.swing.JLabel(FlechaDeCambio()).apply { border = Tema.margen(0, 0, 0, 2) }, BorderLayout.EAST)
            // Alto según el contenido más el aire de arriba y abajo, con un mínimo de 48.
            val alto = maxOf(48, textos.preferredSize.height + 14)
            preferredSize = java.awt.Dimension(ANCHO, alto)
            maximumSize = java.awt.Dimension(Int.MAX_VALUE, alto)

            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mousePressed(e: java.awt.event.MouseEvent) {
                    // Menú contextual con el botón derecho; el click IZQUIERDO abre la ventana de proyectos.
                    if (e.isPopupTrigger) {
                        AccionesDeProyecto.menuDe(this@TarjetaDelAbierto, p, e.x, e.y)
                    }
                }
                override fun mouseReleased(e: java.awt.event.MouseEvent) {
                    if (e.isPopupTrigger) AccionesDeProyecto.menuDe(this@TarjetaDelAbierto, p, e.x, e.y)
                    else if (javax.swing.SwingUtilities.isLeftMouseButton(e) && contains(e.point))
                        VentanaDeProyectos.abrir(this@TarjetaDelAbierto)
                }
                override fun mouseEntered(e: java.awt.event.MouseEvent) { encima = true; repaint() }
                override fun mouseExited(e: java.awt.event.MouseEvent) { encima = false; repaint() }
            })
        }

        /** Explica de un vistazo para qué sirve. */
        override fun getToolTipText(): String =
            Idiomas.t("Cambiar de proyecto: ver todos, buscar o crear uno")

        /** Fondo siempre encendido (CORTEZA_ACTIVO, más claro bajo el ratón) y lengüeta
         *  del tono del icono. */
        override fun paintComponent(g: java.awt.Graphics) {
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            // Unlike module rows, the card background is always on and only brightens under the
            // mouse. It is painted before super so the contents lie on top.
            g2.color = if (encima) Tema.CORTEZA_ACTIVO.brighter() else Tema.CORTEZA_ACTIVO
            g2.fillRoundRect(4, 1, width - 8, height - 2, 12, 12)
            g2.color = icono.tono // la lengüeta
            g2.fillRoundRect(4, 9, 3, height - 18, 3, 3)
            g2.dispose()
            super.paintComponent(g)
        }
    }

    /**
     * Parte [nombre] en renglones que quepan en [ancho] px (122 si no se indica), por
     * palabras; una palabra más ancha que eso se corta. Devuelve HTML con `<br>`, o el
     * nombre tal cual si cabe entero.
     */
    private fun conSaltos(nombre: String, letra: java.awt.Font, ancho: Int = 0): String {
        val fm = getFontMetrics(letra)
        // An ancho of 0 or less falls back to 122 px. The card callers pass 118.
        val cabe = if (ancho > 0) ancho else 122
        // A name that fits is returned as plain text, not HTML, so the label keeps its normal
        // single-line rendering.
        if (fm.stringWidth(nombre) <= cabe) return nombre
        // Splitting on single spaces and dropping empty pieces collapses runs of spaces, so the
        // joined lines use single spaces only.
        val bloques = nombre.split(' ').filter { it.isNotEmpty() }
        // Corta una palabra más ancha que `cabe` en renglones y devuelve el resto final.
        fun partirLarga(palabra0: String, lineas: MutableList<String>): String {
            var palabra = palabra0
            while (fm.stringWidth(palabra) > cabe) {
                var n = palabra.length - 1
                // Searches from the longest head downwards for the widest prefix that fits. The n
                // > 1 bound stops the search at a one-character head.
                while (n > 1 && fm.stringWidth(palabra.substring(0, n)) > cabe) n--
                lineas.add(palabra.substring(0, n))
                // The cut-off head becomes its own line, and the loop keeps cutting the remainder
                // until it fits. That remainder is returned as the still-open line.
                palabra = palabra.substring(n)
            }
            return palabra
        }
        val lineas = ArrayList<String>()
        var continuar = ""
        for (palabra in bloques) {
            val prueba = if (continuar.isEmpty()) palabra else "$continuar $palabra"
            // The open line grows while it fits. Otherwise it is flushed and the word starts a new
            // line, cut first if it alone is too wide. Example at 118 px: a long name yields two
            // or three lines joined with <br>.
            continuar = when {
                fm.stringWidth(prueba) <= cabe -> prueba
                continuar.isEmpty() -> partirLarga(palabra, lineas) // nada pendiente: solo hay que partir la palabra
                else -> { lineas.add(continuar); partirLarga(palabra, lineas) }
            }
        }
        if (continuar.isNotEmpty()) lineas.add(continuar)
        // The result is rendered as HTML, so markup characters in a name must be escaped. The &
        // goes first so the entities added afterwards are not escaped again.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return "<html>" + lineas.joinToString("<br>") { esc(it) } + "</html>"
    }

    /** Panel de la lista que sigue el ancho del viewport y deja el alto libre para
     *  desplazarse. */
    private class ListaQueSigueElAncho : JPanel(), javax.swing.Scrollable {
        override fun getPreferredScrollableViewportSize(): java.awt.Dimension = preferredSize
        override fun getScrollableUnitIncrement(r: java.awt.Rectangle, o: Int, d: Int) = 18
        /**
         * A page step keeps 36 px (one row) of overlap. Example: a 500 px viewport scrolls 464 px.
         */
        override fun getScrollableBlockIncrement(r: java.awt.Rectangle, o: Int, d: Int) = r.height - ALTO_ENTRADA
        /**
         * Tracking the viewport width keeps the rows as wide as the bar and never needs horizontal
         * scrolling. The height is left free so the list scrolls.
         */
        override fun getScrollableTracksViewportWidth() = true
        override fun getScrollableTracksViewportHeight() = false
    }

    /**
     * Una PASTILLA con el conteo de proyectos en su propia caja redondeada; sin texto
     * no ocupa sitio ni se pinta.
     */
    private class Pastilla(texto: String, private val tinta: java.awt.Color) : javax.swing.JLabel(texto) {
        init {
            font = Tema.fuente(10.5f, Tema.Peso.MEDIA); foreground = tinta
            horizontalAlignment = javax.swing.SwingConstants.CENTER
        }
        /**
         * An empty text gives zero size, so the label sits flush against the "+". Otherwise the
         * width is at least 22 px, with 14 px of padding around the text, plus insets. Example: a
         * 20 px wide count gives 34 px plus the 6 px left inset.
         */
        override fun getPreferredSize(): java.awt.Dimension = if (this.text.isNullOrEmpty()) java.awt.Dimension(0, 0) else {
            val fm = getFontMetrics(font); val i = insets
            java.awt.Dimension(maxOf(22, fm.stringWidth(text) + 14) + i.left + i.right, 18 + i.top + i.bottom)
        }
        override fun paintComponent(g0: java.awt.Graphics) {
            if (this.text.isNullOrEmpty()) return
            val g = g0.create() as Graphics2D
            g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            // The capsule is 18 px high, centred vertically, and excludes the insets. The 6 px
            // left inset becomes the gap from the rótulo. An arc equal to h gives round ends.
            val i = insets; val w = width - i.left - i.right; val h = 18; val yy = (height - h) / 2
            g.color = java.awt.Color(255, 255, 255, 24)
            g.fillRoundRect(i.left, yy, w, h, h, h)
            // The text is painted after the capsule so it sits on top.
            g.dispose(); super.paintComponent(g0)
        }
    }

    companion object {
        /** Ancho preferido de la barra. */
        const val ANCHO = 228
        private const val ALTO_ENTRADA = 36
        private const val MARGEN_TARJETA = 8
        private const val ALTO_DEL_BOSQUE = 120
        /** Ancho del texto de la tarjeta. */
        private const val ANCHO_TEXTO_TARJETA = 118

    }

}
