package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.Seleccion
import com.belleno.escritorio.cartostudio.analisis.SeleccionEspacial
import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.Marcador
import com.belleno.escritorio.cartostudio.composicion.RotulosDeCuadricula
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.LineasDeCuadricula
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.geo.TipoDeCuadricula
import com.belleno.escritorio.cartostudio.render.DibujanteDeMapa
import com.belleno.escritorio.cartostudio.render.MapaBase
import com.belleno.escritorio.cartostudio.render.SuperficieJava2D
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.GeoPoint
import com.talbetec.data.geodesicDistanceMeters
import com.talbetec.data.polygonAreaSquareMeters
import com.talbetec.data.registrarError

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.InputEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.ToolTipManager

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.MultiLineString
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon

/**
 * La **vista de mapa**: la manera de mover, acercar y alejar el mapa **libremente** por pantalla,
 * al estilo de un SIG. Arrastras para recorrer y la rueda hace zoom, y todo reutiliza el mismo
 * [DibujanteDeMapa] que dibuja la hoja.
 *
 * ## Dibujo en segundo plano
 *
 * Cada cuadro sale del [retardo] hacia su propio hilo ([hilo]); el último mapa dibujado queda en
 * [cache] con la vista a la que corresponde, y [paintComponent] lo desplaza y escala al vuelo
 * como si fuera una imagen hasta que llega el siguiente. Al acercar, la vista ancla el punto bajo
 * el cursor (ver [acercar]).
 *
 * @param alInformar texto para la barra de estado (posición, medidas, selección…).
 */
class VistaDeMapa(
    private val estudio: Estudio,
    private val alInformar: (String) -> Unit = {},
) : JComponent() {

    /** Herramienta activa del ratón. Al cambiarla se descartan los trazos en curso. */
    var modo: Modo = Modo.EXPLORAR
        set(v) {
            // Changing tool drops any measurement, lasso, box or identified item from the previous
            // tool.
            field = v; medicion.clear(); medicionTerminada = false; lazo.clear(); caja = null; identificado = null
            cursor = Cursor.getPredefinedCursor(if (v == Modo.EXPLORAR) Cursor.DEFAULT_CURSOR else Cursor.CROSSHAIR_CURSOR)
            repaint(); alCambiar()
        }

    /** Aviso al cambiar los elementos elegidos. */
    var alCambiarLaSeleccion: () -> Unit = {}
    var soloLaCapaElegida = false
    var alCambiar: () -> Unit = {}

    // ---------- vista ----------
    var sistema: SistemaDeMapa = SistemaDeMapa.de("EPSG:4326")
        private set
    var centroX = 0.0; private set
    var centroY = 0.0; private set
    /** Denominador 1:X. */
    var escala = 25_000.0; private set

    /** Mapa base ("" = ninguno) y rejilla. */
    var mapaBase = ""; set(v) { field = v; pedirDibujo(); alCambiar() }
    var cuadricula = false; set(v) { field = v; pedirDibujo(); alCambiar() }

    private var encuadrada = false
    private val atras = ArrayDeque<Vista>()
    private val adelante = ArrayDeque<Vista>()
    private var ultimaAnotacion = 0L

    /** Marcador de "estás aquí" que deja [irA], en grados (lon, lat). */
    var alfiler: DoubleArray? = null
        private set

    // ---------- dibujo en segundo plano (una instantánea por cuadro) ----------
    /** Última instantánea pintada. */
    @Volatile private var cache: Instantanea? = null
    /** Marca cada petición de dibujo; el hilo descarta las que ya no sirven. */
    internal val generacion = AtomicInteger()
    // A single daemon thread. View and minimap renders run one after another, and the thread does
    // not keep the app alive on exit.
    private val hilo = Executors.newSingleThreadExecutor { r -> Thread(r, "cartostudio-vista").apply { isDaemon = true } }
    /** Anti-rebote: agrupa los giros rápidos de la rueda en un solo dibujo. */
    private val retardo = Timer(60) { lanzarDibujo() }.apply { isRepeats = false }

    init {
        // Cuando el mapa base avisa de que llegó algo nuevo, se redibuja.
        MapaBase.alLlegar { SwingUtilities.invokeLater { if (isShowing) pedirDibujo() } }
    }

    /** Visible mientras un dibujo tarda (mapas grandes). */
    @Volatile var dibujando = false; private set

    private var identificado: Identificado? = null
    /** Minimapa de localización. */
    var minimapa = false; set(v) { field = v; repaint(); alCambiar() }
    @Volatile private var mini: Mini? = null
    private var pidiendoMini: String? = null
    private val anchoMini = 190
    private val altoMini = 130

    /** Herramienta de medir: vértices en coordenadas de mapa. */
    private val medicion = ArrayList<DoubleArray>()
    private var movil: DoubleArray? = null
    private var medicionTerminada = false
    /** Lazo: vértices del contorno que se va trazando con clics. */
    private val lazo = ArrayList<DoubleArray>()
    /** Caja arrastrada (seleccionar / zoom a la caja), en píxeles. */
    private var caja: Rectangle2D.Double? = null
    /** Menú que ofrece el resto de la app al hacer clic con el derecho.
     *  Recibe la posición de mundo donde se hizo clic. */
    var menuContextual: (MouseEvent, DoubleArray) -> Unit = { _, _ -> }

    // ---------- ratón ----------

    private var inicio = Point2D.Double()
    private var centroInicial = doubleArrayOf(0.0, 0.0)
    private var arrastrando = false
    private var anotadoAlArrastrar = false

    private val raton = object : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
            requestFocusInWindow()
            inicio = Point2D.Double(e.x.toDouble(), e.y.toDouble())
            centroInicial = doubleArrayOf(centroX, centroY)
            arrastrando = false; anotadoAlArrastrar = false
        }

        override fun mouseDragged(e: MouseEvent) {
            val dx = e.x - inicio.x; val dy = e.y - inicio.y
            // Moves under 3 px are still a click, not a drag.
            if (!arrastrando && hypot(dx, dy) < 3) return
            // ¿La mano dibuja una caja (elegir o acercar) o recorre el mapa?
            if (arrastreDibujaCaja(e)) {
                // The box is normalized so its width and height are positive whichever way the
                // user drags.
                caja = Rectangle2D.Double(minOf(inicio.x, e.x.toDouble()), minOf(inicio.y, e.y.toDouble()), abs(dx), abs(dy))
                repaint(); return
            }
            // One history entry per drag, at its start.
            if (!anotadoAlArrastrar) { recordar(); anotadoAlArrastrar = true }
            arrastrando = true
            cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
            val u = upp()
            // The pan is measured from the center at press time, not step by step, so rounding
            // does not build up. dy is subtracted from y the other way round because screen y
            // points down.
            centroX = centroInicial[0] - dx * u; centroY = centroInicial[1] + dy * u
            repaint(); retardo.restart()
        }

        override fun mouseReleased(e: MouseEvent) {
            caja?.let { r ->
                caja = null
                // Boxes under 4 px are ignored; the release is consumed and does nothing else.
                if (r.width >= 4 && r.height >= 4) when (modo) {
                    Modo.ZOOM_CAJA -> {
                        val a = aMundo(r.minX, r.minY); val b = aMundo(r.maxX, r.maxY)
                        verExtension(Envelope(a[0], b[0], b[1], a[1]), margen = 1.0)
                    }
                    else -> elegirEnRectangulo(r.minX, r.minY, r.maxX, r.maxY, comoElegir(e))
                }
                repaint(); return
            }
            if (arrastrando) {
                arrastrando = false
                cursor = Cursor.getPredefinedCursor(if (modo == Modo.EXPLORAR) Cursor.DEFAULT_CURSOR else Cursor.CROSSHAIR_CURSOR)
                vistaCambio(); return
            }
            // Clic en el minimapa: salta a ese punto.
            if (SwingUtilities.isLeftMouseButton(e) && clicEnMinimapa(e.x, e.y)) return
            // Clic con el derecho: o deshace el trazo en curso, o abre el menú de la app.
            if (SwingUtilities.isRightMouseButton(e)) {
                when {
                    modo == Modo.MEDIR -> limpiarMedicion()
                    modo == Modo.SELECCIONAR_AREA && lazo.isNotEmpty() -> { lazo.clear(); movil = null; repaint() }
                    else -> menuContextual(e, aMundo(e.x.toDouble(), e.y.toDouble()))
                }
                return
            }
            when (modo) {
                Modo.IDENTIFICAR -> mostrarIdentificado(e)
                Modo.MEDIR -> {
                    // A click after a finished measurement starts a new one.
                    if (medicionTerminada) limpiarMedicion()
                    medicion += aMundo(e.x.toDouble(), e.y.toDouble())
                    // Both clicks of a double-click add a vertex before the measurement ends.
                    if (e.clickCount >= 2 && medicion.size >= 2) {
                        medicionTerminada = true
                        alInformar(textoDeMedicion())
                    }
                    repaint()
                }
                Modo.EXPLORAR -> if (e.clickCount >= 2) acercar(2.0, e.x.toDouble(), e.y.toDouble())
                Modo.SELECCIONAR -> elegirEnPunto(e.x.toDouble(), e.y.toDouble(), comoElegir(e))
                Modo.SELECCIONAR_AREA -> {
                    // Doble clic cierra el trazo; si no, añade un vértice.
                    if (e.clickCount >= 2) terminarLazo(comoElegir(e))
                    else { lazo += aMundo(e.x.toDouble(), e.y.toDouble()); repaint() }
                }
                Modo.ZOOM_CAJA -> acercar(2.0, e.x.toDouble(), e.y.toDouble())
            }
        }

        override fun mouseMoved(e: MouseEvent) {
            val w = aMundo(e.x.toDouble(), e.y.toDouble())
            if (modo == Modo.MEDIR && medicion.isNotEmpty() && !medicionTerminada) { movil = w; repaint() }
            if (modo == Modo.SELECCIONAR_AREA && lazo.isNotEmpty()) { movil = w; repaint() }
            informarPosicion(w)
        }

        // One wheel notch away from the user (rotation −1) gives factor 1.2, which zooms in. A
        // notch toward the user gives 1/1.2. Fractional rotations from touchpads scale smoothly.
        override fun mouseWheelMoved(e: MouseWheelEvent) =
            acercar(1.2.pow(-e.preciseWheelRotation), e.x.toDouble(), e.y.toDouble())
    }

    init {
        isFocusable = true
        isOpaque = true
        addMouseListener(raton)
        addMouseMotionListener(raton)
        addMouseWheelListener(raton)
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) { pedirDibujo() }
        })
        // Cuando cambia la composición o se abre un trabajo, repintar (no cambia la vista, solo
        // qué se ve encima).
        estudio.alCambiar { c ->
            if (c == Estudio.Cambio.COMPOSICION || c == Estudio.Cambio.ABIERTA) {
                // A newly opened project is framed again on the next paint.
                if (c == Estudio.Cambio.ABIERTA) encuadrada = false // el proyecto nuevo se encuadra solo
                pedirDibujo(); repaint()
            }
            if (c == Estudio.Cambio.ELEMENTOS || c == Estudio.Cambio.ABIERTA) {
                repaint(); alCambiarLaSeleccion()
            }
        }
        toolTipText = ""
        ToolTipManager.sharedInstance().registerComponent(this)

        /** Une una tecla a una acción mientras la vista tiene el foco. */
        fun atajo(tecla: String, accion: () -> Unit) {
            getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(tecla), "vista-$tecla")
            actionMap.put("vista-$tecla", object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent?) { accion() }
            })
        }

        atajo("ESCAPE") {
            when {
                lazo.isNotEmpty() -> { lazo.clear(); movil = null; repaint() }
                modo == Modo.MEDIR && medicion.isNotEmpty() -> limpiarMedicion()
                modo != Modo.EXPLORAR -> modo = Modo.EXPLORAR
                // Escape undoes one thing at a time: the trace, then the measurement, then the
                // tool, then the selection, then the pin.
                !estudio.elementosElegidos.vacia -> limpiarSeleccion()
                alfiler != null -> quitarAlfiler()
            }
        }
        // ENTER cierra el lazo en curso.
        atajo("ENTER") { if (modo == Modo.SELECCIONAR_AREA) terminarLazo() }
        atajo("ctrl A") { elegirTodo() }
        atajo("alt LEFT") { volverAtras() }
        atajo("alt RIGHT") { irAdelante() }
        atajo("BACK_SPACE") { volverAtras() }
        atajo("PLUS") { acercar(1.5) }
        // EQUALS is the unshifted plus key on many layouts.
        atajo("EQUALS") { acercar(1.5) }            // sin shift también
        atajo("ADD") { acercar(1.5) }
        atajo("MINUS") { acercar(1.0 / 1.5) }
        atajo("SUBTRACT") { acercar(1.0 / 1.5) }
        atajo("HOME") { verTodo() }
        // Arrow keys pan by 20% of the view.
        atajo("LEFT") { centroX -= width * 0.2 * upp(); vistaCambio() }
        atajo("RIGHT") { centroX += width * 0.2 * upp(); vistaCambio() }
        atajo("UP") { centroY += height * 0.2 * upp(); vistaCambio() }
        atajo("DOWN") { centroY -= height * 0.2 * upp(); vistaCambio() }
    }

    val hayAtras get() = atras.isNotEmpty()
    val hayAdelante get() = adelante.isNotEmpty()

    /** Píxeles por milímetro de la pantalla; si AWT no da la resolución, se toman 96 ppp. */
    private val ppm: Double get() = try { Toolkit.getDefaultToolkit().screenResolution / 25.4 } catch (e: Throwable) { 96.0 / 25.4 }

    val sinCapas get() = composicionDeVista().capas.isEmpty()

    /** Lo que se pinta: la composición del estudio o, si aún no tiene capas, una propuesta
     *  automática con las capas visibles del proyecto. */
    fun composicionDeVista(): Composicion {
        val c = estudio.composicion
        if (c.capas.isNotEmpty()) return c
        // The automatic proposal uses library layers visible in the project, in the drawing order
        // ComposicionAutomatica gives.
        val capas = Biblioteca.capas().filter { Proyectos.seVe(Proyectos.ref("capa", it.id)) }
        return c.copy(capas = ComposicionAutomatica.ordenDeDibujo(capas.mapIndexed { i, capa ->
            CapaEnMapa(capa.id, simbologia = Simbologia.propuestaPara(capa, i),
                etiquetas = ComposicionAutomatica.etiquetasPropuestas(capa))
        }))
    }

    private fun capasVisibles(c: Composicion): List<CapaCarto> =
        c.capas.filter { c.seVe(it) }.mapNotNull { Biblioteca.capa(it.capaId) }

    /** Las capas que se pueden elegir: visibles y vectoriales (solo la elegida, si se pide). */
    fun capasElegibles(): List<CapaCarto> {
        val visibles = capasVisibles(composicionDeVista()).filter { it.raster == null }
        val elegida = estudio.capaElegida
        return if (soloLaCapaElegida && elegida != null)
            // If the chosen layer is not among the visible ones, all visible layers stay eligible.
            visibles.filter { it.id == elegida }.ifEmpty { visibles }
        else visibles
    }

    /** Unidades del sistema (m o °) por píxel en pantalla, a la escala [e]. */
    private fun upp(e: Double = escala, y: Double = centroY): Double =
        e / (1000.0 * ppm * sistema.metrosPorUnidad(y))

    fun aMundo(px: Double, py: Double): DoubleArray {
        val u = upp()
        // Screen y grows downward and map y upward, hence the minus sign. aPantalla is the exact
        // inverse.
        return doubleArrayOf(centroX + (px - width / 2.0) * u, centroY - (py - height / 2.0) * u)
    }

    fun aPantalla(x: Double, y: Double): Point2D.Double {
        val u = upp()
        return Point2D.Double(width / 2.0 + (x - centroX) / u, height / 2.0 - (y - centroY) / u)
    }

    // ---------- encuadre ----------

    /** Encuadra todas las capas visibles y, la primera vez, también el sistema (el del marco
     *  principal o el automático según la extensión) y el mapa base. */
    fun verTodo() {
        recordar()
        val c = composicionDeVista()
        // If no layer is visible, all layers in the composition are framed.
        val capas = capasVisibles(c).ifEmpty { c.capas.mapNotNull { Biblioteca.capa(it.capaId) } }
        if (capas.isEmpty() || width <= 0 || height <= 0) return
        // La extensión en grados decide el sistema; la del sistema elegido, el encuadre.
        val wgs = Envelope()
        for (capa in capas) wgs.expandToInclude(GeometriasEnCache.extensionWgs84(capa))
        if (wgs.isNull) return
        if (!encuadrada) {
            // The system and base map are chosen only on the first framing, so later "view all"
            // calls never switch projection under the user.
            sistema = c.marcoPrincipal?.let { SistemaDeMapa.de(it.sistema) } ?: SistemaDeMapa.automaticoPara(wgs)
            if (mapaBase.isBlank()) mapaBase = c.marcoPrincipal?.mapaBase?.takeIf { it.isNotBlank() }
                ?: if (MapaBase.disponible) "imagenes" else ""
        }
        val ext = Envelope()
        for (capa in capas) ext.expandToInclude(GeometriasEnCache.extensionEn(capa, sistema))
        if (ext.isNull) return
        centroX = ext.centre().x; centroY = ext.centre().y
        // Ocupa casi todo el cuadro.
        val u = maxOf(ext.width / (width * 0.86), ext.height / (height * 0.86)).takeIf { it > 0 } ?: (500.0 / (1000.0 * ppm))
        // Framing clamps scale to 1:250 through 1:50,000,000. Manual zoom and ponerEscala allow
        // down to 1:100.
        escala = (u * 1000.0 * ppm * sistema.metrosPorUnidad(centroY)).coerceIn(250.0, 50_000_000.0)
        encuadrada = true
        vistaCambio()
    }

    /** Encuadra una capa concreta. */
    fun verCapa(capaId: String) {
        if (!encuadrada) verTodo()
        val capa = Biblioteca.capa(capaId) ?: return
        verExtension(GeometriasEnCache.extensionEn(capa, sistema))
    }

    /** Encuadra una caja en coordenadas del sistema actual. */
    fun verExtension(ext: Envelope, margen: Double = 0.8) {
        if (ext.isNull || width <= 0) return
        recordar()
        centroX = ext.centre().x; centroY = ext.centre().y
        // A zero-size extent keeps the current scale and only recenters.
        val u = maxOf(ext.width / (width * margen), ext.height / (height * margen)).takeIf { it > 0 } ?: upp()
        escala = (u * 1000.0 * ppm * sistema.metrosPorUnidad(centroY)).coerceIn(250.0, 50_000_000.0)
        vistaCambio()
    }

    /** Pone la vista donde queda el marco principal de la hoja. */
    fun verComoLaHoja() {
        val m = estudio.composicion.marcoPrincipal ?: return verTodo()
        recordar()
        sistema = SistemaDeMapa.de(m.sistema); centroX = m.centroX; centroY = m.centroY
        // Se ajusta la escala para que el marco entero quepa en la pantalla.
        escala = m.escala * maxOf(m.ancho * ppm / width.coerceAtLeast(1), m.alto * ppm / height.coerceAtLeast(1)).coerceAtLeast(0.2)
        if (mapaBase.isBlank()) mapaBase = m.mapaBase
        encuadrada = true
        vistaCambio()
    }

    /** Pone la escala que se pida (denominador 1:X). */
    fun ponerEscala(e: Double) {
        recordar()
        escala = e.coerceIn(100.0, 50_000_000.0)
        vistaCambio()
    }

    fun acercar(factor: Double, px: Double = width / 2.0, py: Double = height / 2.0) {
        recordar(agrupar = true)
        // Zoom keeps the map point under (px, py) fixed. The world point is taken before and after
        // changing the scale, and the center moves by the difference. Zooming 2× at the right edge
        // of an 800 px view at 1:10,000 moves the center halfway toward that edge.
        val antes = aMundo(px, py)
        escala = (escala / factor).coerceIn(100.0, 50_000_000.0)
        val despues = aMundo(px, py)
        centroX += antes[0] - despues[0]; centroY += antes[1] - despues[1]
        vistaCambio()
    }

    /** Encuadra el marco principal de la hoja en lo que se ve ahora. Devuelve false si no hay
     *  marco principal. */
    fun llevarALaHoja(): Boolean {
        val m = estudio.composicion.marcoPrincipal ?: return false
        val destino = SistemaDeMapa.de(m.sistema)
        val a = aMundo(0.0, 0.0); val b = aMundo(width.toDouble(), height.toDouble())
        val ext = Envelope()
        // All four corners are reprojected, because the screen rectangle is generally not a
        // rectangle in the sheet's system. The sheet frame gets the envelope of the four.
        for (p in listOf(a, b, doubleArrayOf(a[0], b[1]), doubleArrayOf(b[0], a[1]))) {
            val ll = sistema.desproyectar(p[0], p[1]); val q = destino.proyectar(ll[0], ll[1])
            ext.expandToInclude(q[0], q[1])
        }
        estudio.cambiarElemento(VistaDeMarco.encuadrar(m, ext, 0.0))
        return true
    }

    // ---------- anterior / siguiente vista ----------

    fun vistaActual() = Vista(sistema.codigo, centroX, centroY, escala)

    /** Anota la vista actual para volver atrás. Con [agrupar], los pasos seguidos (menos de
     *  900 ms entre uno y otro) se anotan una sola vez. */
    private fun recordar(agrupar: Boolean = false) {
        // Before the first framing there is no meaningful view to go back to, so nothing is
        // recorded.
        if (!encuadrada) return
        val ahora = System.currentTimeMillis()
        // A grouped step within 900 ms of the previous grouped one is not recorded. A wheel spin
        // therefore leaves one back entry. Non-grouped calls reset the timestamp to 0, so the next
        // grouped step always records.
        val seguido = agrupar && ahora - ultimaAnotacion < 900
        ultimaAnotacion = if (agrupar) ahora else 0
        if (seguido) return
        val v = vistaActual()
        // Consecutive identical views are stored once. History keeps at most 60 entries, dropping
        // the oldest. Any new record clears the forward list.
        if (atras.lastOrNull() != v) { atras.addLast(v); if (atras.size > 60) atras.removeFirst() }
        adelante.clear()
    }

    fun volverAtras() {
        val v = atras.removeLastOrNull() ?: return
        adelante.addLast(vistaActual()); poner(v)
    }

    fun irAdelante() {
        val v = adelante.removeLastOrNull() ?: return
        atras.addLast(vistaActual()); poner(v)
    }

    private fun poner(v: Vista) {
        // Restoring a view breaks any zoom grouping in progress, so the next wheel step records a
        // fresh entry.
        ultimaAnotacion = 0
        // La vista guarda el sistema con el que se anotó; puede ser otro del que se muestra ahora.
        val s = SistemaDeMapa.de(v.sistema)
        // A view recorded under another system is reprojected through lon/lat. Its scale is reused
        // as is.
        if (s.codigo == sistema.codigo) {
            centroX = v.x; centroY = v.y
        } else {
            val ll = s.desproyectar(v.x, v.y); val p = sistema.proyectar(ll[0], ll[1])
            centroX = p[0]; centroY = p[1]
        }
        escala = v.escala
        vistaCambio()
    }

    // ---------- marcadores de mapa ----------

    /** La vista actual como un Marcador con el nombre que se pida. */
    fun marcadorActual(nombre: String) =
        Marcador(nombre, sistema.codigo, centroX, centroY, escala)

    /** Lleva la vista al marcador. */
    fun irAMarcador(m: Marcador) {
        // The first framing sets the system, so the marker is reprojected into a real one.
        if (!encuadrada) verTodo()
        recordar()
        poner(Vista(m.sistema, m.centroX, m.centroY, m.escala))
    }

    /** Lleva la vista a una posición del globo (grados), con zoom opcional a esa escala. */
    fun irA(lon: Double, lat: Double, escalaNueva: Double? = null) {
        // Frames first so the system is set before projecting lon/lat.
        if (!encuadrada) verTodo()
        recordar()
        val p = sistema.proyectar(lon, lat)
        centroX = p[0]; centroY = p[1]
        escalaNueva?.let { escala = it.coerceIn(100.0, 50_000_000.0) }
        alfiler = doubleArrayOf(lon, lat)
        vistaCambio()
    }

    fun quitarAlfiler() { alfiler = null; repaint() }

    // ---------- selección de elementos ----------

    /** Aplica una elección a la selección del estudio e informa de cuántos quedan elegidos. */
    private fun elegir(nueva: Map<String, Set<Int>>, como: Seleccion.Modo) {
        val antes = estudio.elementosElegidos
        estudio.elegirElementos(antes.con(nueva, como))
        val n = estudio.elementosElegidos.total
        alInformar(if (n == 0) Idiomas.t("No hay nada elegido.") else Idiomas.conValores("%s elemento(s) elegidos.", n))
    }

    fun elegirEnRectangulo(x0: Double, y0: Double, x1: Double, y1: Double, como: Seleccion.Modo) {
        val a = aMundo(minOf(x0, x1), minOf(y0, y1)); val b = aMundo(maxOf(x0, x1), maxOf(y0, y1))
        elegir(SeleccionEspacial.enRectangulo(capasElegibles(), sistema, Envelope(a[0], b[0], b[1], a[1])), como)
    }

    fun elegirEnArea(vertices: List<DoubleArray>, como: Seleccion.Modo) {
        elegir(SeleccionEspacial.enPoligono(capasElegibles(), sistema, vertices), como)
    }

    fun elegirEnPunto(px: Double, py: Double, como: Seleccion.Modo) {
        val elegibles = capasElegibles().map { it.id }.toSet()
        // Asks for up to 12 hits so one can still be found in an eligible layer when non-eligible
        // ones lie on top.
        val h = identificar(px, py, cuantos = 12).firstOrNull { it.capa.id in elegibles }
        elegir(h?.let { mapOf(it.capa.id to setOf(it.indice)) } ?: emptyMap(), como)
    }

    fun elegirTodo() {
        elegir(capasElegibles().associate { it.id to it.elementos.indices.toSet() }, Seleccion.Modo.NUEVA)
    }

    fun limpiarSeleccion() { estudio.elegirElementos(Seleccion()) }

    /** Encuadra lo elegido. Si todo cae en un solo punto, lo centra y acerca al menos a 1:2000. */
    fun verSeleccion() {
        val e = Envelope()
        for ((id, ix) in estudio.elementosElegidos.porCapa) {
            // Layers that are missing or whose geometries fail to load are skipped.
            val geos = Biblioteca.capa(id)?.let { runCatching { GeometriasEnCache.de(it, sistema).geometrias }.getOrNull() } ?: continue
            for (i in ix) e.expandToInclude((geos.getOrNull(i) ?: continue).envelopeInternal)
        }
        if (e.isNull) return
        // Everything chosen is one point, so it cannot be fitted. The view centers on it and zooms
        // to 1:2,000 unless it is already closer.
        if (e.width == 0.0 && e.height == 0.0) {
            recordar()
            centroX = e.centre().x; centroY = e.centre().y
            escala = minOf(escala, 2_000.0)
            vistaCambio()
        } else verExtension(e, margen = 0.7)
    }

    private fun vistaCambio() { alCambiar(); repaint(); pedirDibujo() }

    /** Programa un dibujo (se agrupa con los movimientos seguidos). */
    fun pedirDibujo() { retardo.restart() }

    /** Marco virtual: los tamaños reales de la pantalla en milímetros de papel, y la rejilla
     *  encendida o apagada. */
    private fun marcoVirtual(w: Int, h: Int): Elemento.MarcoDeMapa {
        val wMm = w / ppm; val hMm = h / ppm
        return Elemento.MarcoDeMapa(
            id = "vista-de-mapa", nombre = "Vista de mapa",
            // El punto (0,0) del marco en mm de papel coincide con el píxel (0,0) del lienzo,
            // así que no hay que desplazar ninguna coordenada.
            x = 0.0, y = 0.0, ancho = wMm, alto = hMm, centroX = centroX, centroY = centroY,
            escala = escala, sistema = sistema.codigo,
            fondo = Color(0xF2EFE8), grosorBordeMm = 0.0,
            mapaBase = mapaBase,
            cuadricula = if (cuadricula) ConfigDeCuadricula(
                tipo = if (sistema.esGeografico) TipoDeCuadricula.GEOGRAFICA else TipoDeCuadricula.UTM,
                grosorMm = 0.5, rotulos = RotulosDeCuadricula.NINGUNO,
            ) else ConfigDeCuadricula(activa = false),
        )
    }

    private fun lanzarDibujo() {
        val w = width; val h = height
        // Nothing is drawn until the view has been framed once, so the first image is never at the
        // default center 0,0.
        if (w <= 0 || h <= 0 || !encuadrada) return
        // Each request gets a new generation number. The drawer is told to cancel as soon as a
        // newer request exists.
        val gen = generacion.incrementAndGet()
        // Takes the composition, frame, center, scale and ppm here on the Swing thread. The worker
        // reads only these copies, never the live fields, which keep changing while it draws.
        val c = composicionDeVista(); val marco = marcoVirtual(w, h)
        val cx = centroX; val cy = centroY; val e = escala; val k = ppm
        dibujando = true; repaint()
        hilo.submit {
            try {
                val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                val g = img.createGraphics()
                // The frame is measured in paper millimetres, so the graphics are scaled by pixels
                // per mm to land on screen pixels.
                g.scale(k, k)
                DibujanteDeMapa.dibujar(SuperficieJava2D(g, k, esPantalla = true),
                    c.copy(elementos = listOf(marco)), marco, DibujanteDeMapa.Opciones(cancelado = { gen != generacion.get() }))
                g.dispose()
                // A newer request started while this one drew, so its result is dropped without
                // touching the Swing thread.
                if (gen != generacion.get()) return@submit  // ya hay uno más nuevo en marcha
                SwingUtilities.invokeLater {
                    // Checked again, because another request can start between the worker's check
                    // and this runnable running.
                    if (gen == generacion.get()) {
                        cache = Instantanea(img, cx, cy, e, w, h)
                        dibujando = false
                        repaint()
                    }
                }
            } catch (t: Throwable) {
                registrarError("CartoStudio: no se pudo dibujar la vista de mapa", t)
                // dibujando is cleared on failure too; otherwise the "drawing" notice would stay
                // up.
                SwingUtilities.invokeLater { dibujando = false; repaint() }
            }
        }
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(0xF2EFE8); g.fillRect(0, 0, width, height)
        // Framing is deferred out of paint, since it changes the view and requests drawing. It is
        // rechecked because several paints may queue it.
        if (!encuadrada && width > 0) SwingUtilities.invokeLater { if (!encuadrada) verTodo() }

        // La instantánea cacheada, desplazada y escalada a la vista actual.
        val c = cache
        if (c != null) {
            val u = upp()
            // Uses the snapshot's own cy, because upp passes y to metrosPorUnidad, so it matches
            // what the snapshot was drawn with.
            val uc = upp(c.escala, c.cy)
            // The snapshot was drawn with the center and scale it stores, so it is shifted and
            // stretched to match the current view. s is the ratio of old to new units per pixel. A
            // snapshot taken at 1:25,000 shown now at 1:12,500 gives s = 2, and the image is drawn
            // twice as large, centered where its old center now falls.
            val s = uc / u
            val t = AffineTransform()
            t.translate(width / 2.0 + (c.cx - centroX) / u - c.w / 2.0 * s,
                height / 2.0 - (c.cy - centroY) / u - c.h / 2.0 * s)
            t.scale(s, s)
            g.drawImage(c.img, t, null)
        }

        dibujarElegidos(g)
        identificado?.let { dibujarResaltado(g, it) }
        dibujarMedicion(g)
        dibujarLazo(g)
        dibujarCaja(g)
        dibujarAlfiler(g)
        if (minimapa) dibujarMinimapa(g)

        if (sinCapas) {
            g.color = Tema.TINTA_SUAVE; g.font = Tema.fuente(14f, true)
            val t = Idiomas.t("No hay capas que ver: impórtalas o recíbelas del teléfono.")
            g.drawString(t, (width - g.fontMetrics.stringWidth(t)) / 2, height / 2)
        }
        if (dibujando) {
            g.color = Tema.TINTA_SUAVE; g.font = Tema.fuente(11f)
            g.drawString(Idiomas.t("Dibujando el mapa"), 12, height - 12)
        }
        g.dispose()
    }

    // ---------- identificar ----------

    /** Qué hay en un punto de pantalla, de primera capa a última. */
    fun identificar(px: Double, py: Double, cuantos: Int = 6): List<Identificado> {
        val c = composicionDeVista()
        // The pick tolerance is 6 screen pixels converted to map units, so it stays the same on
        // screen at any scale.
        val p = aMundo(px, py); val tol = 6 * upp() // 6 px de agarre
        val punto = GeometryFactory().createPoint(Coordinate(p[0], p[1]))
        val ventana = Envelope(p[0] - tol, p[0] + tol, p[1] - tol, p[1] + tol)
        val salida = ArrayList<Identificado>()
        for (cm in c.capas) {
            if (!c.seVe(cm)) continue
            val capa = Biblioteca.capa(cm.capaId) ?: continue
            if (capa.raster != null) continue
            val idx = runCatching { GeometriasEnCache.de(capa, sistema) }.getOrNull() ?: continue
            // Candidates come in reverse of the order enVentana returns them. Layers are walked in
            // composition order, and the search stops at cuantos hits.
            for (i in idx.enVentana(ventana).asReversed()) {
                val g = idx.geometrias.getOrNull(i) ?: continue
                // A geometry whose distance test throws counts as not hit.
                if (runCatching { g.isWithinDistance(punto, tol) }.getOrDefault(false)) salida += Identificado(g, capa, i)
                if (salida.size >= cuantos) return salida
            }
        }
        return salida
    }

    /** El trazo de una geometría, en píxeles de pantalla. */
    private fun trazar(geo: Geometry, forma: Path2D.Double, radio: Double = 9.0) {
        fun anillo(cs: Array<Coordinate>, cerrar: Boolean) {
            cs.forEachIndexed { i, co ->
                val q = aPantalla(co.x, co.y)
                if (i == 0) forma.moveTo(q.x, q.y) else forma.lineTo(q.x, q.y)
            }
            if (cerrar) forma.closePath()
        }
        for (k in 0 until geo.numGeometries) {
            val p = geo.getGeometryN(k)
            when (p) {
                is Polygon -> {
                    anillo(p.exteriorRing.coordinates, cerrar = true)
                    for (h in 0 until p.numInteriorRing) anillo(p.getInteriorRingN(h).coordinates, cerrar = true)
                }
                is LineString -> anillo(p.coordinates, cerrar = false)
                is Point -> {
                    val q = aPantalla(p.x, p.y)
                    forma.append(Ellipse2D.Double(q.x - radio, q.y - radio, radio * 2, radio * 2), false)
                }
                else -> {}
            }
        }
    }

    /** El resaltado de lo identificado: un halo cian y el contorno oscuro encima. */
    private fun dibujarResaltado(g: Graphics2D, id: Identificado) {
        val forma = Path2D.Double()
        trazar(id.geometria, forma)
        g.stroke = BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(0, 229, 255, 110); g.draw(forma)    // halo
        g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(0x00838F); g.draw(forma)
    }

    /** Los elegidos que caen en la vista, perfilados en amarillo; se dibujan 5000 como mucho. */
    private fun dibujarElegidos(g: Graphics2D) {
        val sel = estudio.elementosElegidos
        if (sel.vacia) return
        val a = aMundo(0.0, 0.0); val b = aMundo(width.toDouble(), height.toDouble())
        val ventana = Envelope(a[0], b[0], b[1], a[1])
        val areas = Path2D.Double(); val lineas = Path2D.Double()
        var dibujados = 0
        for ((id, ix) in sel.porCapa) {
            val geos = Biblioteca.capa(id)?.let { runCatching { GeometriasEnCache.de(it, sistema).geometrias }.getOrNull() } ?: continue
            for (i in ix) {
                val geo = geos.getOrNull(i) ?: continue
                if (!geo.envelopeInternal.intersects(ventana)) continue
                // Once the count passes 5,000 the inner loop stops. Every later layer also stops
                // at its first visible element, so no more than 5,000 are drawn in total.
                if (++dibujados > 5_000) break
                // Only areas are filled. Points and lines are only stroked, with points as 6 px
                // circles.
                if (geo.dimension == 2) trazar(geo, areas) else trazar(geo, lineas, 6.0)
            }
        }
        // Relleno primero, para que el contorno quede por encima.
        g.color = Color(0xFF, 0xEB, 0x3B, 70); g.fill(areas)
        g.stroke = BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(0, 0, 0, 90)                       // contorno oscuro de apoyo
        g.draw(areas); g.draw(lineas)
        g.stroke = BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(0xFF, 0xD6, 0x00)
        g.draw(areas); g.draw(lineas)
    }

    /** El lazo mientras se está trazando, cerrado hasta el cursor. */
    private fun dibujarLazo(g: Graphics2D) {
        if (lazo.isEmpty()) return
        val puntos = lazo + listOfNotNull(movil)
        val camino = Path2D.Double()
        for ((i, p) in puntos.withIndex()) {
            val q = aPantalla(p[0], p[1])
            if (i == 0) camino.moveTo(q.x, q.y) else camino.lineTo(q.x, q.y)
        }
        if (puntos.size >= 3) camino.closePath()
        g.color = Color(33, 150, 243, 45); g.fill(camino)
        g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, floatArrayOf(7f, 4f), 0f)
        g.color = Color(0x1565C0); g.draw(camino)
        for (p in lazo) {
            val q = aPantalla(p[0], p[1])
            g.fill(Ellipse2D.Double(q.x - 3.5, q.y - 3.5, 7.0, 7.0))
        }
    }

    /** La caja de arrastre: azul si elige, blanca si acerca. */
    private fun dibujarCaja(g: Graphics2D) {
        val r = caja ?: return
        val zoom = modo == Modo.ZOOM_CAJA
        g.color = if (zoom) Color(255, 255, 255, 50) else Color(33, 150, 243, 40)
        g.fill(r)
        g.stroke = BasicStroke(1.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(6f, 4f), 0f)
        g.color = if (zoom) Color(0x263238) else Color(0x1565C0)
        g.draw(r)
    }

    /** El alfiler de "estás aquí": una chincheta que *apunta* con la punta al sitio. */
    private fun dibujarAlfiler(g: Graphics2D) {
        val ll = alfiler ?: return
        val p = sistema.proyectar(ll[0], ll[1]); val q = aPantalla(p[0], p[1])
        val cabeza = Ellipse2D.Double(q.x - 8, q.y - 28, 16.0, 16.0)
        val punta = Path2D.Double().apply {
            moveTo(q.x - 6.5, q.y - 17); lineTo(q.x, q.y); lineTo(q.x + 6.5, q.y - 17) // la aguja
            closePath()
        }
        g.color = Color(0, 0, 0, 60); g.fill(Ellipse2D.Double(q.x - 5, q.y - 2.5, 10.0, 5.0))
        g.color = Color(0xD32F2F); g.fill(punta); g.fill(cabeza)
        g.color = Color.WHITE
        g.fill(Ellipse2D.Double(q.x - 3.5, q.y - 23.5, 7.0, 7.0))
    }

    // ---------- minimapa ----------

    private fun rectMini() = Rectangle(width - anchoMini - 14, 14, anchoMini, altoMini)

    private fun claveMini(c: Composicion): String =
        "${sistema.codigo}|${c.capas.joinToString { "${it.capaId}:${c.seVe(it)}" }}"

    private fun dibujarMinimapa(g: Graphics2D) {
        // r.x is below 40 when the view is narrower than 244 px. The minimap is then left out.
        val r = rectMini(); if (r.x < 40) return
        val c = composicionDeVista(); val clave = claveMini(c)
        val m = mini
        // The minimap is requested again only when the system or some layer's visibility changes.
        // Panning and zooming reuse the same image.
        if (m == null || m.clave != clave) pedirMinimapa(c, clave)
        g.color = Color(0, 0, 0, 50)
        g.fill(RoundRectangle2D.Double(r.x + 2.0, r.y + 3.0, r.width.toDouble(), r.height.toDouble(), 8.0, 8.0))
        g.color = Color(250, 248, 243); g.fill(r)
        m?.let {
            g.drawImage(it.img, r.x, r.y, null)
            // El cuadro rojo es lo que ves en el mapa grande.
            val a = aMundo(0.0, 0.0); val b = aMundo(width.toDouble(), height.toDouble())
            fun mx(x: Double) = r.x + anchoMini / 2.0 + (x - it.cx) / it.u
            fun my(y: Double) = r.y + altoMini / 2.0 - (y - it.cy) / it.u
            // The red box is clamped to the minimap, so a view larger than the minimap's area
            // shows as its border.
            val vx0 = mx(a[0]).coerceIn(r.x.toDouble(), r.maxX)
            val vx1 = mx(b[0]).coerceIn(r.x.toDouble(), r.maxX)
            val vy0 = my(a[1]).coerceIn(r.y.toDouble(), r.maxY)
            val vy1 = my(b[1]).coerceIn(r.y.toDouble(), r.maxY)
            val vista = Rectangle2D.Double(vx0, vy0, maxOf(3.0, vx1 - vx0), maxOf(3.0, vy1 - vy0))
            // Si la vista es pequeña frente al minimapa se rellena; si no, solo el perímetro.
            if (vista.width * vista.height < 0.7 * anchoMini * altoMini) {
                g.color = Color(0xD3, 0x2F, 0x2F, 40); g.fill(vista)
            }
            g.stroke = BasicStroke(1.8f); g.color = Color(0xD3, 0x2F, 0x2F); g.draw(vista)
        }
        g.stroke = BasicStroke(1f)
        g.color = Tema.LINEA; g.draw(r)
    }

    private fun pedirMinimapa(c: Composicion, clave: String) {
        // A request for the same key already in flight is not queued again on every paint.
        if (pidiendoMini == clave) return
        pidiendoMini = clave
        // Un poco más de amplitud que todas las capas, para tener contexto alrededor.
        val ext = Envelope()
        for (capa in capasVisibles(c)) ext.expandToInclude(GeometriasEnCache.extensionEn(capa, sistema))
        if (ext.isNull) return
        // The 0.9 factor leaves a 10% margin around all layers.
        val u = maxOf(ext.width / (anchoMini * 0.9), ext.height / (altoMini * 0.9)).takeIf { it > 0 } ?: return
        val cx = ext.centre().x; val cy = ext.centre().y
        val k = ppm; val escalaMini = u * 1000.0 * k * sistema.metrosPorUnidad(cy)
        val marco = Elemento.MarcoDeMapa(
            id = "minimapa", nombre = "Minimapa", x = 0.0, y = 0.0,
            ancho = anchoMini / k, alto = altoMini / k,
            centroX = cx, centroY = cy, escala = escalaMini,
            sistema = sistema.codigo, fondo = Color(250, 248, 243), grosorBordeMm = 0.0,
            cuadricula = ConfigDeCuadricula(activa = false), mapaBase = "",
        )
        // Labels are switched off for the minimap.
        val sinRotulos = c.copy(elementos = listOf(marco),
            capas = c.capas.map { it.copy(etiquetas = it.etiquetas.copy(activa = false)) })
        hilo.submit {
            try {
                val img = BufferedImage(anchoMini, altoMini, BufferedImage.TYPE_INT_ARGB)
                val g = img.createGraphics(); g.scale(k, k)
                DibujanteDeMapa.dibujar(SuperficieJava2D(g, k, esPantalla = true), sinRotulos, marco)
                g.dispose()
                // mini and pidiendoMini are written only on the Swing thread.
                SwingUtilities.invokeLater { mini = Mini(clave, img, cx, cy, u); pidiendoMini = null; repaint() }
            } catch (t: Throwable) {
                registrarError("CartoStudio: no se pudo dibujar el minimapa", t)
                SwingUtilities.invokeLater { pidiendoMini = null }
            }
        }
    }

    /** Clic en el minimapa: la vista grande salta a ese punto. */
    private fun clicEnMinimapa(px: Int, py: Int): Boolean {
        if (!minimapa) return false
        val r = rectMini(); val m = mini ?: return false
        if (!r.contains(px, py)) return false
        recordar()
        // This is the inverse of mx/my in dibujarMinimapa: minimap pixel back to map coordinates.
        centroX = m.cx + (px - r.x - anchoMini / 2.0) * m.u
        centroY = m.cy - (py - r.y - altoMini / 2.0) * m.u
        vistaCambio(); return true
    }

    // ---------- informe al hacer clic con Identificar ----------

    override fun getToolTipText(e: MouseEvent): String? {
        // Tooltip text is HTML, so layer names and values are escaped before being put in.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // No tooltip while tracing, dragging or drawing a box.
        if (modo == Modo.MEDIR || modo == Modo.SELECCIONAR_AREA || arrastrando || caja != null) return null
        if (minimapa && rectMini().contains(e.point)) return Idiomas.t("Un clic lleva la vista a ese sitio.")
        val h = identificar(e.x.toDouble(), e.y.toDouble(), cuantos = 1).firstOrNull() ?: return null
        val f = h.capa.elementos.getOrNull(h.indice) ?: return null
        val atributos = GeometriasEnCache.atributos(h.capa).getOrNull(h.indice) ?: emptyMap()
        // With no element name, the first non-blank attribute is shown as "key: value".
        val nombre = f.nombre.ifBlank { atributos.entries.firstOrNull { it.value.isNotBlank() }?.let { "${it.key}: ${it.value}" } ?: "" }
        val medida = medidaDe(h.geometria)?.let { "<br>${esc(it)}" } ?: ""
        return "<html><b>${esc(h.capa.nombre)}</b>" +
            (if (nombre.isNotBlank()) "<br>${esc(nombre)}" else "") + "$medida</html>"
    }

    private fun mostrarIdentificado(e: MouseEvent) {
        val hallados = identificar(e.x.toDouble(), e.y.toDouble())
        identificado = hallados.firstOrNull(); repaint()
        if (hallados.isEmpty()) { alInformar(Idiomas.t("No hay nada en ese punto.")); return }
        val filas = ArrayList<Array<String>>()
        for (h in hallados) {
            val f = h.capa.elementos.getOrNull(h.indice) ?: continue
            filas += arrayOf("■ " + h.capa.nombre, f.nombre.ifBlank { f.tipo })
            val atributos = GeometriasEnCache.atributos(h.capa).getOrNull(h.indice) ?: emptyMap()
            for ((k, v) in atributos) filas += arrayOf("   $k", v)
            medidaDe(h.geometria)?.let { filas += arrayOf("   " + Idiomas.t("Medida"), it) }
        }
        val tabla = JTable(filas.toTypedArray(), arrayOf(Idiomas.t("Campo"), Idiomas.t("Valor")))
            .apply {
                // A null default editor makes every cell read-only.
                setDefaultEditor(Object::class.java, null)
                rowHeight = 22
                autoResizeMode = JTable.AUTO_RESIZE_LAST_COLUMN
                // Cada columna, tan ancha como su texto más largo, entre 80 y 520 px.
                for (col in listOf(0, 1)) {
                    val ancho = filas.maxOfOrNull { fila -> getFontMetrics(font).stringWidth(fila[col]) + 18 } ?: 80
                    columnModel.getColumn(col).preferredWidth = ancho.coerceIn(80, 520)
                }
            }
        val caja = JScrollPane(tabla)
        val ancho = (tabla.columnModel.getColumn(0).preferredWidth + tabla.columnModel.getColumn(1).preferredWidth + 24).coerceIn(260, 760)
        // The height fits the header plus 22 px per row, capped at 420 px, which scrolls beyond
        // that.
        caja.preferredSize = Dimension(ancho, minOf(420, 34 + filas.size * 22))
        JPopupMenu().apply { add(caja) }.show(this, e.x + 12, e.y + 12)
        alInformar(Idiomas.conValores("%s elemento(s) en ese punto.", hallados.size))
    }

    /** La medida natural de la geometría: área para polígonos, longitud para líneas. */
    private fun medidaDe(g: Geometry): String? {
        fun wgs(co: Coordinate): GeoPoint {
            // desproyectar returns (lon, lat), while GeoPoint takes (lat, lon).
            val ll = sistema.desproyectar(co.x, co.y); return GeoPoint(ll[1], ll[0])
        }
        if (g is Polygon || g is MultiPolygon) {
            var m2 = 0.0
            for (k in 0 until g.numGeometries) {
                val p = g.getGeometryN(k) as? Polygon ?: continue
                // Hole areas are subtracted from each outer ring.
                m2 += polygonAreaSquareMeters(p.exteriorRing.coordinates.map(::wgs))
                for (h in 0 until p.numInteriorRing) m2 -= polygonAreaSquareMeters(p.getInteriorRingN(h).coordinates.map(::wgs))
            }
            return formatoHa(m2)
        }
        if (g is LineString || g is MultiLineString) {
            var m = 0.0
            for (k in 0 until g.numGeometries)
                // Parts are summed separately, with no distance between the end of one part and
                // the start of the next.
                m += g.getGeometryN(k).coordinates.map(::wgs).zipWithNext { a, b -> geodesicDistanceMeters(a, b) }.sum()
            return formatoM(m)
        }
        return null
    }

    // ---------- medir ----------

    private fun dibujarMedicion(g: Graphics2D) {
        if (medicion.isEmpty()) return
        val puntos = medicion + (if (!medicionTerminada) listOfNotNull(movil) else emptyList())
        val camino = Path2D.Double()
        for ((i, p) in puntos.withIndex()) {
            val q = aPantalla(p[0], p[1])
            if (i == 0) camino.moveTo(q.x, q.y) else camino.lineTo(q.x, q.y)
        }
        // The shape is closed and filled only once finished with at least 3 points.
        if (medicionTerminada && medicion.size >= 3) {
            camino.closePath()
            g.color = Color(255, 193, 7, 60); g.fill(camino)
        }
        g.stroke = BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(255, 255, 255, 200); g.draw(camino)
        g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, floatArrayOf(8f, 5f), 0f)
        g.color = Color(0xE6, 0x51, 0x00); g.draw(camino)
        for (p in medicion) {
            val q = aPantalla(p[0], p[1])
            g.color = Color.WHITE; g.fill(Ellipse2D.Double(q.x - 4.5, q.y - 4.5, 9.0, 9.0))
            g.color = Color(0xE6, 0x51, 0x00); g.stroke = BasicStroke(2f)
            g.draw(Ellipse2D.Double(q.x - 4.5, q.y - 4.5, 9.0, 9.0))
        }
        // La lectura junto al último punto.
        val texto = textoDeMedicion(puntos)
        val ultimo = aPantalla(puntos.last()[0], puntos.last()[1])
        g.font = Tema.fuente(12.5f, true)
        val fm = g.fontMetrics
        val w = fm.stringWidth(texto) + 16
        // The label is kept inside the view on the right and top edges.
        val x = minOf(ultimo.x + 14, width - w - 6.0); val y = maxOf(ultimo.y - 30, 6.0)
        g.color = Color(255, 255, 255, 235)
        g.fill(RoundRectangle2D.Double(x, y, w.toDouble(), 24.0, 10.0, 10.0))
        g.color = Color(0xE6, 0x51, 0x00); g.stroke = BasicStroke(1.2f)
        g.draw(RoundRectangle2D.Double(x, y, w.toDouble(), 24.0, 10.0, 10.0))
        g.color = Tema.TINTA; g.drawString(texto, (x + 8).toFloat(), (y + 17).toFloat())
    }

    /** La lectura completa de la medición en curso. */
    fun textoDeMedicion(puntos: List<DoubleArray> = medicion): String {
        val wgs = puntos.map { p -> sistema.desproyectar(p[0], p[1]).let { GeoPoint(it[1], it[0]) } }
        val largo = wgs.zipWithNext { a, b -> geodesicDistanceMeters(a, b) }.sum()
        val partes = mutableListOf("${Idiomas.t("Distancia")} ${formatoM(largo)}")
        // Rumbo del último segmento.
        if (wgs.size >= 2) {
            val a = wgs[wgs.size - 2]; val b = wgs.last()
            // A zero-length last segment, such as the repeated vertex a double-click leaves, has
            // no bearing and is left out.
            if (geodesicDistanceMeters(a, b) > 0) partes += "${Idiomas.t("Rumbo")} ${"%.1f°".format(Locale.US, rumbo(a, b))}"
        }
        if (wgs.size >= 3) {
            // The ring is closed by repeating the first point. The perimeter adds the closing
            // segment to the open length.
            partes += "${Idiomas.t("Área")} ${formatoHa(polygonAreaSquareMeters(wgs + wgs.first()))}"
            partes += "${Idiomas.t("Perímetro")} ${formatoM(largo + geodesicDistanceMeters(wgs.last(), wgs.first()))}"
        }
        return partes.joinToString("  ·  ")
    }

    /** Rumbo de a hacia b, en grados desde el norte (0 a 360). */
    fun rumbo(a: GeoPoint, b: GeoPoint): Double {
        val f1 = Math.toRadians(a.lat); val f2 = Math.toRadians(b.lat)
        val dl = Math.toRadians(b.lon - a.lon)
        val y = Math.sin(dl) * Math.cos(f2)
        val x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)
        // atan2 gives −180..180. Adding 360 and taking % 360 maps it to 0..360, so due west (−90)
        // becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
    }

    /** Shift añade, Ctrl quita; sin teclas, la elección es nueva. */
    private fun comoElegir(e: InputEvent): Seleccion.Modo = when {
        // Shift wins when both Shift and Ctrl are held.
        e.isShiftDown -> Seleccion.Modo.ANADIR
        e.isControlDown -> Seleccion.Modo.QUITAR
        else -> Seleccion.Modo.NUEVA
    }

    /** Cierra el lazo y selecciona. Sin el mínimo de vértices no hay polígono que hacer. */
    fun terminarLazo(como: Seleccion.Modo = Seleccion.Modo.NUEVA) {
        // With fewer than 3 vertices the trace is discarded without changing the selection.
        if (lazo.size >= 3) elegirEnArea(lazo.toList(), como)
        lazo.clear(); movil = null; repaint()
    }

    private fun formatoM(m: Double) =
        if (m >= 1000) "%,.3f km".format(Locale.US, m / 1000) else "%,.1f m".format(Locale.US, m)

    // 12,500 m² prints "1.2500 ha (12,500.0 m²)".
    private fun formatoHa(m2: Double) = "%,.4f ha (%,.1f m²)".format(Locale.US, m2 / 10_000, m2)

    fun limpiarMedicion() { medicion.clear(); movil = null; medicionTerminada = false; repaint() }

    /** Modos en los que arrastrar con el botón izquierdo dibuja una caja (elegir o acercar). */
    private fun arrastreDibujaCaja(e: MouseEvent): Boolean =
        SwingUtilities.isLeftMouseButton(e) && (modo == Modo.SELECCIONAR || modo == Modo.ZOOM_CAJA)

    /** Informa en la barra de estado de la posición bajo el cursor, la escala y la medición. */
    private fun informarPosicion(w: DoubleArray) {
        val partes = ArrayList<String>()
        if (!sistema.esGeografico)
            // Projected systems also show easting/northing. Lat/lon is always shown.
            partes += "E ${LineasDeCuadricula.rotulo(w[0], true, FormatoDeCoordenada.METROS, false, 1)}  N ${LineasDeCuadricula.rotulo(w[1], false, FormatoDeCoordenada.METROS, false, 1)}"
        sistema.desproyectar(w[0], w[1]).let { ll ->
            partes += "${LineasDeCuadricula.gms(ll[1], false)}  ${LineasDeCuadricula.gms(ll[0], true)}"
        }
        partes += Escalas.texto(escala)
        partes += sistema.descripcion
        if (modo == Modo.MEDIR && medicion.isNotEmpty()) partes += textoDeMedicion(medicion + listOfNotNull(movil))
        alInformar(partes.joinToString("   ·   "))
    }

    // ---------- referencias ----------

    data class Vista(val sistema: String, val x: Double, val y: Double, val escala: Double)

    enum class Modo { EXPLORAR, IDENTIFICAR, MEDIR, SELECCIONAR, SELECCIONAR_AREA, ZOOM_CAJA }


    private class Instantanea(val img: BufferedImage, val cx: Double, val cy: Double, val escala: Double, val w: Int, val h: Int)
    private class Mini(val clave: String, val img: BufferedImage, val cx: Double, val cy: Double, val u: Double)
    /** Un elemento hallado bajo el ratón: su geometría, su capa y su número en esa capa. */
    class Identificado(val geometria: Geometry, val capa: CapaCarto, val indice: Int)

    /** Dibuja la vista en este mismo hilo, sin pasar por el retardo, y la deja en la caché. */
    internal fun dibujarYa() {
        if (!encuadrada) verTodo()
        /**
         * At least 1 px per side, since BufferedImage rejects a zero size.
         */
        val w = width.coerceAtLeast(1); val h = height.coerceAtLeast(1)
        val c = composicionDeVista(); val marco = marcoVirtual(w, h)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics(); g.scale(ppm, ppm)
        DibujanteDeMapa.dibujar(SuperficieJava2D(g, ppm, esPantalla = true),
            c.copy(elementos = listOf(marco)), marco)
        g.dispose()
        /**
         * The image is stored with the view it was drawn at, so paintComponent can shift it like a
         * background snapshot.
         */
        this.cache = Instantanea(img, centroX, centroY, escala, w, h)
        dibujando = false
    }

}
