package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.Guia
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada
import com.belleno.escritorio.cartostudio.geo.LineasDeCuadricula
import com.belleno.escritorio.cartostudio.render.DibujanteDeMapa
import com.belleno.escritorio.cartostudio.render.DibujanteDePagina
import com.belleno.escritorio.cartostudio.render.MapaBase
import com.belleno.escritorio.cartostudio.render.Metricas
import com.belleno.escritorio.cartostudio.render.SuperficieJava2D
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.registrarError

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * La hoja sobre la que se compone, dibujada a mano sobre un JComponent.
 *
 * Modelo de pantalla: punto en milímetros de hoja → píxeles con `px = origen + mm·zoom`.
 *
 * ### Mover, redimensionar y girar no tocan la composición hasta soltar
 * Durante el gesto el resultado se guarda en `previa` y solo se pinta. Al soltar se
 * aplica el cambio final a la composición.
 */
class Lienzo(
  private val estudio: Estudio,
  private val alInformar: (String) -> Unit = {},
) : JComponent() {

  /** Píxeles de pantalla por milímetro. */
  internal var zoom = 3.0
  private var ox = 40.0
  private var oy = 40.0

  /** Avisos cuando cambia el zoom o el desplazamiento de la vista. */
  private val oyentesDeVista = mutableListOf<() -> Unit>()
  fun alCambiarLaVista(o: () -> Unit) {
    oyentesDeVista += o
  }

  private fun vistaCambio() {
    oyentesDeVista.forEach { it() }
    colocarEditor()
    pedirDibujo()
  }

  // ── Edición de texto en el propio sitio ───────────────────────────────────
  /**
   * Mientras dura, el texto se escribe encima del lienzo, dentro del recuadro del elemento
   * y con su fuente y color.
   *
   * Cada pulsación se lleva ya al documento.
   */
  private var editor: javax.swing.JTextArea? = null
  private var editando: Elemento.Texto? = null
  val editandoTexto get() = editor != null

  fun editarTextoEnSitio(id: String) {
    terminarEdicion(guardar = true)
    val t = estudio.composicion.elemento(id) as? Elemento.Texto ?: return
    if (t.bloqueado) {
      alInformar(Idiomas.t("El texto está bloqueado: desbloquéalo para escribir en él."))
      return
    }
    editando = t
    val area = javax.swing.JTextArea(t.texto).apply {
      lineWrap = true
      wrapStyleWord = true
      // Se pinta el texto con su color real.
      foreground = java.awt.Color(t.color.red, t.color.green, t.color.blue)
      background = java.awt.Color(255, 255, 255, 245)
      caretColor = ACENTO
      border = javax.swing.BorderFactory.createCompoundBorder(
        javax.swing.BorderFactory.createLineBorder(ACENTO, 2),
        javax.swing.BorderFactory.createEmptyBorder(3, 5, 3, 5),
      )
    }
    area.document.addDocumentListener(alEscribir {
      // Escritura en vivo: cada pulsación pasa al elemento.
      val actual = estudio.composicion.elemento(id) as? Elemento.Texto ?: return@alEscribir
      // Writes only when the text really differs. Every keystroke for this element passes the same
      // key.
      if (actual.texto != area.text) estudio.cambiarElemento(actual.copy(texto = area.text), "txt:$id")
    })
    area.addFocusListener(object : java.awt.event.FocusAdapter() {
      override fun focusLost(e: java.awt.event.FocusEvent) {
        // Temporary focus losses, such as a popup opening, keep the editor open.
        if (e.isTemporary) return
        // Deferred, and then ignored unless this same area is still the active editor. Without the
        // identity check, a late call could close an editor opened afterwards.
        javax.swing.SwingUtilities.invokeLater { if (editor === area) terminarEdicion(true) }
      }
    })
    area.inputMap.put(javax.swing.KeyStroke.getKeyStroke("ESCAPE"), "cancelar-edicion")
    area.actionMap.put("cancelar-edicion", object : javax.swing.AbstractAction() {
      override fun actionPerformed(e: java.awt.event.ActionEvent?) = terminarEdicion(false)
    })
    // Esc cancela la edición y restaura el texto de partida; Ctrl+Intro (o clic fuera)
    // aceptan. Intro a secas inserta un salto de línea, como en cualquier editor.
    area.inputMap.put(javax.swing.KeyStroke.getKeyStroke("ctrl ENTER"), "terminar-edicion")
    area.actionMap.put("terminar-edicion", object : javax.swing.AbstractAction() {
      override fun actionPerformed(e: java.awt.event.ActionEvent?) = terminarEdicion(true)
    })
    editor = area
    add(area)
    colocarEditor()
    area.requestFocusInWindow()
    area.selectAll()
    alInformar(Idiomas.t("Escribe el texto. Ctrl+Intro o un clic fuera para terminar; Esc lo deja como estaba."))
    repaint()
  }

  /** El editor sigue al elemento cada vez que cambia el zoom o el desplazamiento. */
  private fun colocarEditor() {
    val area = editor ?: return
    val enCurso = editando ?: return
    val t = estudio.composicion.elemento(enCurso.id) as? Elemento.Texto ?: return
    // Tamaño de letra en pantalla, limitado entre 11 y 64 px.
    val px = (t.fuente.tamanoMm * zoom).coerceIn(11.0, 64.0)
    area.font = Metricas.base(t.fuente).deriveFont(px.toFloat())
    val x = ox + t.x * zoom
    val y = oy + t.y * zoom
    // Nunca más pequeño que la caja del elemento; el alto crece con lo escrito.
    val ancho = maxOf(t.ancho * zoom, 180.0)
    area.setBounds(
      x.toInt() - 3, y.toInt() - 3,
      (ancho + 6).toInt(), (maxOf(t.alto * zoom, maxOf(area.preferredSize.height.toDouble(), 44.0)) + 6).toInt(),
    )
    area.revalidate()
  }

  fun terminarEdicion(guardar: Boolean) {
    val area = editor ?: return
    val t = editando
    // The fields are cleared before `remove`, so any focus-loss callback triggered by the removal
    // sees `editor !== area` and does nothing.
    editor = null
    editando = null
    remove(area)
    // Keystrokes were already written to the document live, so cancelling has to write the
    // starting text back. `t` is the element as it was when editing began.
    if (!guardar && t != null) {
      // Restaurar el texto de partida.
      val actual = estudio.composicion.elemento(t.id) as? Elemento.Texto
      if (actual != null && actual.texto != t.texto) estudio.cambiarElemento(actual.copy(texto = t.texto), "txt:${t.id}")
    }
    repaint()
    requestFocusInWindow()
  }

  /** Imagen ya dibujada de la composición, con la vista con que se dibujó. */
  @Volatile
  private var cache: Instantanea? = null
  private val generacion = AtomicInteger()
  // A single thread, so renders run one at a time and in submission order. It is a daemon thread,
  // so it never keeps the program alive.
  private val hilo: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "cartostudio-dibujo").apply { isDaemon = true }
  }

  /** Demora breve para agrupar peticiones de dibujo seguidas. */
  private val retardo = Timer(40) { lanzarDibujo() }.apply { isRepeats = false }

  /** Pide componer la hoja de nuevo; varias peticiones seguidas se juntan en una sola. */
  fun pedirDibujo() { retardo.restart() }

  /** La hoja está siendo compuesta en segundo plano y la imagen todavía es provisional. */
  @Volatile
  var dibujando = false
    private set

  private var espacio = false
  private var primeraVez = true

  private val ACENTO = Color(31, 120, 180)
  private val GUIA = Color(0, 163, 196)
  private val MAGNETICO = Color(233, 30, 99)

  // ── Gesto en curso ────────────────────────────────────────────────────────
  private enum class Modo { NADA, MOVER, TAMANO, GIRO, CREAR, MARCO_SELECCION, GUIA, MAPA, VISTA }

  private var modo = Modo.NADA
  private var inicioPx = Point2D.Double()
  private var inicioMm = Point2D.Double()
  // Composition at the moment of the press. Moves, resizes and turns measure from it.
  private var antes: Composicion? = null
  // −1 means no handle is being dragged.
  private var asa = -1
  private var guiaArrastrada = -1

  /** Elementos modificados durante el gesto en curso (id → elemento provisional). */
  private val previa = mutableMapOf<String, Elemento>()

  private var creando: Rectangle2D.Double? = null
  private var marcoDeSeleccion: Rectangle2D.Double? = null
  private var arrastreDeMapa: ArrastreDeMapa? = null
  // Each pair is (vertical line?, position in mm).
  private var lineasMagneticas = listOf<Pair<Boolean, Double>>()
  private var vistaInicial = Point2D.Double()

  // ── Eventos hacia el programa principal ───────────────────────────────────
  var alPulsar: () -> Unit = {}
  var alDobleClic: ((Elemento) -> Unit)? = null

  /** Recibe la herramienta y la caja en milímetros del elemento que hay que crear. */
  var alCrear: ((herramienta: Herramienta, rect: Rectangle2D.Double) -> Unit)? = null

  var menuContextual: ((MouseEvent) -> Unit)? = null

  private val raton = object : MouseAdapter() {

    override fun mousePressed(e: MouseEvent) {
      // Un clic fuera del cuadro de texto lo acepta (otro clic puede empezar otra cosa).
      if (editor != null) terminarEdicion(guardar = true)
      requestFocusInWindow()
      alPulsar()
      inicioPx = Point2D.Double(e.x.toDouble(), e.y.toDouble())
      inicioMm = aHoja(e.x.toDouble(), e.y.toDouble())
      antes = estudio.composicion

      // Panning (middle button, or Space with the left button) is checked before the popup trigger
      // and before the left-button test, so it wins over every tool.
      if (SwingUtilities.isMiddleMouseButton(e) || (espacio && SwingUtilities.isLeftMouseButton(e))) {
        modo = Modo.VISTA
        cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
        vistaInicial = Point2D.Double(ox, oy)
        return
      }

      if (e.isPopupTrigger) { menu(e); return }
      if (!SwingUtilities.isLeftMouseButton(e)) return

      val herramienta = estudio.herramienta
      when {
        herramienta.insertaElemento -> {
          modo = Modo.CREAR
          creando = Rectangle2D.Double(inicioMm.x, inicioMm.y, 0.0, 0.0)
        }
        herramienta == Herramienta.MOVER_MAPA -> {
          // With the map tool, a press outside every map frame starts nothing.
          val marco = marcoEn(inicioMm.x, inicioMm.y) ?: return
          modo = Modo.MAPA
          arrastreDeMapa = ArrastreDeMapa(marco)
        }
        else -> presionarSeleccion(e)
      }
      repaint()
    }

    private fun presionarSeleccion(e: MouseEvent) {
      val seleccion = estudio.elementosSeleccionados

      // ¿Sobre un tirador del único objeto seleccionado?
      if (seleccion.size == 1 && !seleccion.first().bloqueado) {
        val i = asas(seleccion.first()).indexOfFirst { p ->
          hypot(p.x - e.x, p.y - e.y) <= 7.0
        }
        if (i >= 0) {
          // Index 8 is the round handle above the top edge. Indices 0–7 run clockwise from the
          // top-left corner.
          modo = if (i == 8) Modo.GIRO else Modo.TAMANO
          asa = i
          return
        }
      }

      // ¿Sobre una guía?
      if (estudio.mostrarGuias) {
        val gi = estudio.composicion.guias.indexOfFirst { g ->
          if (g.vertical) abs(ox + g.posicionMm * zoom - e.x) <= 4.0
          else abs(oy + g.posicionMm * zoom - e.y) <= 4.0
        }
        // A guide is grabbed only when no selected element lies under the point. Over a selected
        // object, the press moves the object instead.
        if (gi >= 0 && elementoEn(inicioMm.x, inicioMm.y)?.id !in (estudio.seleccion)) {
          modo = Modo.GUIA
          guiaArrastrada = gi
          return
        }
      }

      // ¿Sobre un elemento?
      val hallado = elementoEn(inicioMm.x, inicioMm.y)
      if (hallado == null) {
        // A click on empty space without Shift clears the selection before the rubber band starts.
        if (!e.isShiftDown) estudio.seleccionar(emptyList())
        modo = Modo.MARCO_SELECCION
        marcoDeSeleccion = Rectangle2D.Double(inicioMm.x, inicioMm.y, 0.0, 0.0)
        return
      }

      // Shift or Ctrl toggles the element. A plain click on an element already selected keeps the
      // whole selection, so it can be moved together.
      if (e.isShiftDown || e.isControlDown) {
        estudio.seleccionar(
          if (hallado.id in estudio.seleccion) estudio.seleccion - hallado.id else estudio.seleccion + hallado.id,
        )
      } else if (hallado.id !in estudio.seleccion) {
        estudio.seleccionar(listOf(hallado.id))
      }
      modo = Modo.MOVER
    }

    override fun mouseDragged(e: MouseEvent) {
      val mm = aHoja(e.x.toDouble(), e.y.toDouble())
      when (modo) {
        Modo.VISTA -> {
          ox = vistaInicial.x + (e.x - inicioPx.x)
          oy = vistaInicial.y + (e.y - inicioPx.y)
          // Only the listeners are notified here. No editor can be open, because the press that
          // started the pan already closed it.
          oyentesDeVista.forEach { it() }
          repaint()
          pedirDibujo()
        }
        Modo.CREAR -> {
          creando = Rectangle2D.Double(
            min(inicioMm.x, mm.x), min(inicioMm.y, mm.y),
            abs(mm.x - inicioMm.x), abs(mm.y - inicioMm.y),
          )
          repaint()
        }
        Modo.MARCO_SELECCION -> {
          marcoDeSeleccion = Rectangle2D.Double(
            min(inicioMm.x, mm.x), min(inicioMm.y, mm.y),
            abs(mm.x - inicioMm.x), abs(mm.y - inicioMm.y),
          )
          repaint()
        }
        Modo.MAPA -> {
          arrastreDeMapa?.let {
            it.dxPx = (e.x - inicioPx.x).toDouble()
            it.dyPx = (e.y - inicioPx.y).toDouble()
            repaint()
          }
        }
        Modo.GUIA -> {
          val c = estudio.composicion
          val g = c.guias.getOrNull(guiaArrastrada) ?: return
          val nueva = g.copy(posicionMm = if (g.vertical) mm.x else mm.y)
          val lista = c.guias.toMutableList().apply { this[guiaArrastrada] = nueva }
          estudio.previsualizar(c.copy(guias = lista))
          repaint()
        }
        Modo.MOVER -> {
          var dx = mm.x - inicioMm.x
          var dy = mm.y - inicioMm.y
          if (e.isShiftDown) { // desplazamiento restringido a un eje
            if (abs(dx) > abs(dy)) dy = 0.0 else dx = 0.0
          }
          val base = antes ?: return
          // Positions come from `antes`, the composition at press time. The delta is therefore
          // always measured from the gesture's start and never accumulates across drag events.
          val seleccion = base.elementos.filter { it.id in estudio.seleccion && !it.bloqueado }
          if (seleccion.isEmpty()) return
          val (ajX, ajY) = ajuste(seleccion, dx, dy)
          // Cleared on every event, so `previa` holds only the latest provisional boxes.
          previa.clear()
          seleccion.forEach {
            previa[it.id] = it.enCaja(it.x + dx + ajX, it.y + dy + ajY, it.ancho, it.alto)
          }
          repaint()
        }
        Modo.TAMANO -> {
          val base = antes ?: return
          // Handles only exist with exactly one element selected, so the first match is that
          // element.
          val e0 = base.elementos.firstOrNull { it.id in estudio.seleccion } ?: return
          previa.clear()
          previa[e0.id] = redimensionar(e0, mm, e.isShiftDown)
          repaint()
        }
        Modo.GIRO -> {
          val base = antes ?: return
          val e0 = base.elementos.firstOrNull { it.id in estudio.seleccion } ?: return
          val cx = e0.x + e0.ancho / 2
          val cy = e0.y + e0.alto / 2
          // 0° when the pointer is straight above the centre, growing clockwise because screen Y
          // grows downward. A pointer directly to the right gives 90°.
          var angulo = Math.toDegrees(atan2(mm.x - cx, -(mm.y - cy)))
          // Shift snaps to multiples of 15°. Anything within 1.5° of zero is then flattened to 0.
          if (e.isShiftDown) angulo = Math.round(angulo / 15.0) * 15.0
          if (abs(angulo) < 1.5) angulo = 0.0
          previa.clear()
          // Normalised to 0–360, so −30 becomes 330.
          previa[e0.id] = e0.conBase(rotacion = (angulo % 360 + 360) % 360)
          repaint()
        }
        Modo.NADA -> Unit
      }
    }

    override fun mouseReleased(e: MouseEvent) {
      if (modo == Modo.VISTA) cursor = Cursor.getPredefinedCursor(if (espacio) Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR)
      if (e.isPopupTrigger) { menu(e); return }

      val mm = aHoja(e.x.toDouble(), e.y.toDouble())
      when (modo) {
        Modo.CREAR -> creando?.let { crear(it, mm) }
        Modo.MARCO_SELECCION -> marcoDeSeleccion?.let { sel ->
          if (sel.width > .5 || sel.height > .5) {
            val dentro = estudio.composicion.elementos
              .filter { it.visible && sel.contains(it.rect) }
              .map { it.id }
            estudio.seleccionar(if (e.isShiftDown) estudio.seleccion + dentro else dentro)
          }
        }
        Modo.MAPA -> arrastreDeMapa?.let { a ->
          if (abs(a.dxPx) + abs(a.dyPx) > 1.0) {
            // El desplazamiento en pantalla se lleva a los ejes del marco girado.
            val vista = VistaDeMarco(a.marco)
            // The screen drag is rotated by minus the frame's rotation, divided by zoom to get
            // millimetres, then scaled by unidadesPorMm into map units. For example, 30 px at zoom
            // 3 is 10 mm. X and Y get opposite signs when applied to the centre.
            val r = Math.toRadians(-a.marco.rotacion)
            val dx = (a.dxPx * cos(r) - a.dyPx * sin(r)) / zoom
            val dy = (a.dxPx * sin(r) + a.dyPx * cos(r)) / zoom
            estudio.cambiarElemento(a.marco.copy(
              centroX = a.marco.centroX - dx * vista.unidadesPorMm,
              centroY = a.marco.centroY + dy * vista.unidadesPorMm,
            ))
          }
        }
        Modo.GUIA -> {
          val c = estudio.composicion
          val g = c.guias.getOrNull(guiaArrastrada)
          val fuera = g != null && if (g.vertical)
            g.posicionMm !in 0.0..c.pagina.anchoMm else g.posicionMm !in 0.0..c.pagina.altoMm
          val base = antes
          if (base != null) {
            // A guide dropped outside the page is removed. During the drag the change was only
            // previewed, and `confirmarArrastre` receives the composition from before the gesture.
            if (fuera) estudio.previsualizar(c.copy(guias = c.guias.filterIndexed { i, _ -> i != guiaArrastrada }))
            estudio.confirmarArrastre(base)
          }
        }
        // The provisional boxes go into the composition in a single change. Elements that are not
        // in `previa` are kept as they are.
        Modo.MOVER, Modo.TAMANO, Modo.GIRO -> {
          if (previa.isNotEmpty()) {
            val c = estudio.composicion
            estudio.cambiar(c.copy(elementos = c.elementos.map { previa[it.id] ?: it }))
          }
        }
        Modo.VISTA, Modo.NADA -> Unit
      }
      modo = Modo.NADA
      previa.clear()
      creando = null
      marcoDeSeleccion = null
      arrastreDeMapa = null
      lineasMagneticas = emptyList()
      asa = -1
      repaint()
    }

    override fun mouseMoved(e: MouseEvent) {
      val mm = aHoja(e.x.toDouble(), e.y.toDouble())
      cursor = when {
        estudio.herramienta.insertaElemento -> Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
        estudio.herramienta == Herramienta.MOVER_MAPA ->
          Cursor.getPredefinedCursor(if (marcoEn(mm.x, mm.y) != null) Cursor.MOVE_CURSOR else Cursor.DEFAULT_CURSOR)
        else -> {
          val seleccion = estudio.elementosSeleccionados
          val i = if (seleccion.size == 1 && !seleccion.first().bloqueado) {
            asas(seleccion.first()).indexOfFirst { hypot(it.x - e.x, it.y - e.y) <= 7.0 }
          } else -1
          when (i) {
            0, 4 -> Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR)
            1, 5 -> Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR)
            2, 6 -> Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR)
            3, 7 -> Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)
            8 -> Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            else -> if (elementoEn(mm.x, mm.y) != null) Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
            else Cursor.getDefaultCursor()
          }
        }
      }
      informarPosicion(mm)
    }

    override fun mouseClicked(e: MouseEvent) {
      if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
        val mm = aHoja(e.x.toDouble(), e.y.toDouble())
        elementoEn(mm.x, mm.y)?.let { alDobleClic?.invoke(it) }
      }
    }

    override fun mouseWheelMoved(e: MouseWheelEvent) {
      val mm = aHoja(e.x.toDouble(), e.y.toDouble())
      val marcoBajo = marcoEn(mm.x, mm.y)
      when {
        // Con la herramienta de mover el mapa y encima de él: cambia de escala.
        // Con Ctrl pulsado se sigue moviendo la vista de la hoja.
        estudio.herramienta == Herramienta.MOVER_MAPA && marcoBajo != null && !e.isControlDown -> {
          escalaConRueda(marcoBajo, mm, e.wheelRotation)
        }
        // Shift desplaza horizontalmente, como se espera de una rueda de escritorio.
        e.isShiftDown -> { ox -= e.wheelRotation * 40.0; vistaCambio() }
        e.isAltDown -> { oy -= e.wheelRotation * 40.0; vistaCambio() }
        else -> acercar(Math.pow(1.18, -e.preciseWheelRotation), e.x.toDouble(), e.y.toDouble())
      }
    }
  }

  init {
    isFocusable = true
    isOpaque = true
    addMouseListener(raton)
    addMouseMotionListener(raton)
    addMouseWheelListener(raton)

    addComponentListener(object : ComponentAdapter() {
      override fun componentResized(e: ComponentEvent?) = pedirDibujo()
    })

    estudio.alCambiar { cambio ->
      when (cambio) {
        Estudio.Cambio.COMPOSICION -> { pedirDibujo(); repaint() }
        // A newly opened document drops the old image, so the previous document is never shown
        // rescaled.
        Estudio.Cambio.ABIERTA -> { cache = null; paginaCompleta() }
        else -> repaint()
      }
    }

    // ── Atajos de teclado, activos mientras el lienzo tiene el foco.
    atajo("DELETE") { estudio.borrarSeleccion() }
    atajo("BACK_SPACE") { estudio.borrarSeleccion() }
    atajo("ctrl Z") { estudio.deshacer() }
    atajo("ctrl Y") { estudio.rehacer() }
    atajo("ctrl shift Z") { estudio.rehacer() }
    atajo("ctrl C") { estudio.copiar() }
    atajo("ctrl V") { estudio.pegar() }
    atajo("ctrl D") { estudio.duplicar() }
    atajo("ctrl A") { estudio.seleccionar(estudio.composicion.elementos.filter { it.visible }.map { it.id }) }
    atajo("ESCAPE") { estudio.seleccionar(emptyList()); estudio.herramienta = Herramienta.SELECCIONAR }
    atajo("LEFT") { estudio.moverSeleccion(-1.0, 0.0) }
    atajo("RIGHT") { estudio.moverSeleccion(1.0, 0.0) }
    atajo("UP") { estudio.moverSeleccion(0.0, -1.0) }
    atajo("DOWN") { estudio.moverSeleccion(0.0, 1.0) }
    atajo("shift LEFT") { estudio.moverSeleccion(-5.0, 0.0) }
    atajo("shift RIGHT") { estudio.moverSeleccion(5.0, 0.0) }
    atajo("shift UP") { estudio.moverSeleccion(0.0, -5.0) }
    atajo("shift DOWN") { estudio.moverSeleccion(0.0, 5.0) }
    atajo("ctrl PLUS") { acercar(1.25) }
    atajo("ctrl EQUALS") { acercar(1.25) }
    atajo("ctrl MINUS") { acercar(0.8) }
    atajo("ctrl 0") { paginaCompleta() }
    atajo("ctrl 1") { ponerPorcentaje(100.0) }
    atajo("ctrl 2") { ponerPorcentaje(200.0) }
    atajo("ctrl 3") { verSeleccion() }
    atajo("ctrl ADD") { acercar(1.25) }
    atajo("ctrl SUBTRACT") { acercar(0.8) }

    // Barra espaciadora = mano.
    getInputMap(WHEN_IN_FOCUSED_WINDOW).apply {
      put(KeyStroke.getKeyStroke("pressed SPACE"), "espacio-si")
      put(KeyStroke.getKeyStroke("released SPACE"), "espacio-no")
    }
    actionMap.put("espacio-si", object : javax.swing.AbstractAction() {
      // Solo si el lienzo está a la vista y no hay un cuadro de texto con el foco.
      override fun actionPerformed(e: java.awt.event.ActionEvent?) {
        if (!isShowing) return
        val foco = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        if (foco is javax.swing.text.JTextComponent) return
        if (!espacio) { espacio = true; cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) }
      }
    })
    actionMap.put("espacio-no", object : javax.swing.AbstractAction() {
      // Releasing Space always leaves hand mode, whatever has the focus.
      override fun actionPerformed(e: java.awt.event.ActionEvent?) {
        espacio = false; cursor = Cursor.getDefaultCursor()
      }
    })

    // Cuando llegan datos del mapa base, se vuelve a dibujar la hoja.
    MapaBase.alLlegar { SwingUtilities.invokeLater { pedirDibujo() } }
  }

  private fun atajo(tecla: String, accion: () -> Unit) {
    val nombre = "atajo-$tecla"
    // These shortcuts work only while the canvas itself has the focus.
    getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(tecla), nombre)
    actionMap.put(nombre, object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent?) = accion()
    })
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Vista
  // ═══════════════════════════════════════════════════════════════════════════

  /** Encaja la página entera en la ventana. */
  fun paginaCompleta() {
    val p = estudio.composicion.pagina
    if (width > 0 && height > 0) {
      // A 60 px margin is kept in total, 30 px on each side.
      zoom = minOf((width - 60.0) / p.anchoMm, (height - 60.0) / p.altoMm).coerceIn(0.2, 60.0)
      ox = (width - p.anchoMm * zoom) / 2
      oy = (height - p.altoMm * zoom) / 2
      vistaCambio()
    }
  }

  /** Multiplica el zoom por `factor`, anclado en (px, py) de pantalla. */
  fun acercar(factor: Double, px: Double = width / 2.0, py: Double = height / 2.0) = ponerZoom(zoom * factor, px, py)

  /**
   * Píxeles por milímetro que corresponden al 100 %: la resolución del monitor, o 96 ppp
   * si no se puede conocer.
   */
  val zoomAlCien: Double
    get() = runCatching {
      // screenResolution is in dots per inch. For example, 96 dpi / 25.4 gives about 3.78 px per
      // mm.
      java.awt.Toolkit.getDefaultToolkit().screenResolution / 25.4
    }.getOrDefault(96.0 / 25.4)

  // Límites del zoom, relativos al 100 %.
  val zoomMinimo get() = zoomAlCien * 0.05
  val zoomMaximo get() = zoomAlCien * 24.0

  /** El porcentaje que muestra la barra de estado: 100 % es el tamaño real. */
  fun porcentaje(): Int = Math.round(zoom / zoomAlCien * 100).toInt()

  /** Cambia el zoom anclándolo en (px, py) de pantalla: el punto bajo el puntero no se mueve. */
  fun ponerZoom(nuevo: Double, px: Double = width / 2.0, py: Double = height / 2.0) {
    // The sheet point under (px, py) is computed before the zoom changes and the origin is then
    // solved for it. For example, a point at 50 mm under px 190 at zoom 3 stays under px 190 at
    // zoom 6, because ox becomes 190 − 300 = −110.
    val d = aHoja(px, py)
    zoom = nuevo.coerceIn(zoomMinimo, zoomMaximo)
    ox = px - d.x * zoom
    oy = py - d.y * zoom
    vistaCambio()
  }

  fun ponerPorcentaje(pct: Double) = ponerZoom(zoomAlCien * pct / 100.0)

  /** Encuadra un rectángulo de la hoja (milímetros). */
  fun verRectangulo(r: Rectangle2D) {
    // Returns without changing the view while the component has no size or the rectangle is empty.
    if (width <= 0 || height <= 0 || r.width <= 0 || r.height <= 0) return
    // An 80 px margin is kept in total, 40 px on each side.
    zoom = minOf((width - 80.0) / r.width, (height - 80.0) / r.height).coerceIn(zoomMinimo, zoomMaximo)
    ox = width / 2.0 - r.centerX * zoom
    oy = height / 2.0 - r.centerY * zoom
    vistaCambio()
  }

  /** Encuadra la selección; sin selección, la página entera. */
  fun verSeleccion() {
    val sel = estudio.elementosSeleccionados
    if (sel.isEmpty()) { paginaCompleta(); return }
    val r = Rectangle2D.Double()
    r.setRect(sel.first().rect)
    sel.drop(1).forEach { r.add(it.rect) }
    // Adds 3 mm of margin around the combined box of the selection.
    verRectangulo(Rectangle2D.Double(r.x - 3, r.y - 3, r.width + 6, r.height + 6))
  }

  /** La hoja ocupando el ancho de la ventana. */
  fun anchoDeLaPagina() {
    val p = estudio.composicion.pagina
    if (width <= 0) return
    zoom = ((width - 60.0) / p.anchoMm).coerceIn(zoomMinimo, zoomMaximo)
    ox = (width - p.anchoMm * zoom) / 2
    vistaCambio()
  }

  // Inverse of px = origen + mm·zoom. At ox 40 and zoom 3, pixel 190 is (190 − 40) / 3 = 50 mm.
  fun aHoja(px: Double, py: Double) = Point2D.Double((px - ox) / zoom, (py - oy) / zoom)

  /** Y el camino inverso: desde un punto real de la hoja hasta píxeles de pantalla. */
  fun aPantalla(xMm: Double, yMm: Double) = Point2D.Double(ox + xMm * zoom, oy + yMm * zoom)

  /** Origen de la vista en píxeles: la esquina donde empieza la página. */
  fun origenX() = ox
  fun origenY() = oy

  // ═══════════════════════════════════════════════════════════════════════════
  // Dibujo
  // ═══════════════════════════════════════════════════════════════════════════

  override fun paintComponent(g0: Graphics) {
    val g = g0.create() as Graphics2D
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color(0xD9, 0xD4, 0xCB)
    g.fillRect(0, 0, width, height)

    // La primera vez: encajar la página en la ventana, cuando ya se conoce el tamaño.
    if (primeraVez && width > 0) {
      primeraVez = false
      SwingUtilities.invokeLater { paginaCompleta() }
    }

    val p = estudio.composicion.pagina
    val hoja = Rectangle2D.Double(ox, oy, p.anchoMm * zoom, p.altoMm * zoom)

    // Sombra suave, a pasadas.
    for (i in 1..6) {
      g.color = Color(0x3A, 0x2A, 0x1C, 10)
      g.fill(Rectangle2D.Double(hoja.x - i + 3, hoja.y - i + 4, hoja.width + 2.0 * i, hoja.height + 2.0 * i))
    }
    g.color = Color.WHITE
    g.fill(hoja)

    // ── Imagen caché de la composición (mapa incluido) ──────────────────────
    cache?.let { c ->
      val k = zoom / c.zoom
      // Rescales the cached image to the current view. If it was drawn at zoom 3 with ox 40 and
      // the view is now zoom 6 with ox 10, then k = 2 and the shift is 10 − 80 = −70. Sheet point
      // x lands at −70 + 2·(40 + 3x) = 10 + 6x, which is exactly where the live view puts it.
      val t = AffineTransform()
      t.translate(ox - c.ox * k, oy - c.oy * k)
      t.scale(k, k)
      g.drawImage(c.img, t, null)
    }

    // Drawn over the cache, so during a map drag the old image shows outside the frame and the
    // moved one inside.
    arrastreDeMapa?.let { dibujarMapaMovido(g, it) }
    superposiciones(g)

    if (dibujando) {
      g.color = Tema.TINTA_SUAVE
      g.font = Tema.fuente(11f)
      g.drawString(Idiomas.t("Dibujando el mapa"), 10, height - 10)
    }
    g.dispose()
  }

  /** Con la mano encima del mapa hay que ver el mapa moverse, no el recuadro de antes. */
  private fun dibujarMapaMovido(g: Graphics2D, a: ArrastreDeMapa) {
    val c = cache ?: return
    val m = a.marco
    val r = Rectangle2D.Double(ox + m.x * zoom, oy + m.y * zoom, m.ancho * zoom, m.alto * zoom)
    val g2 = g.create() as Graphics2D
    g2.clip(r)
    g2.color = Color.WHITE
    g2.fill(r)
    val k = zoom / c.zoom
    val t = AffineTransform()
    // Same mapping as the cache, plus the pointer offset of the drag, so only the map inside the
    // clipped frame appears to slide.
    t.translate(ox - c.ox * k + a.dxPx, oy - c.oy * k + a.dyPx)
    t.scale(k, k)
    g2.drawImage(c.img, t, null)
    g2.dispose()
  }

  private fun superposiciones(g: Graphics2D) {
    val c = estudio.composicion

    // Guías.
    if (estudio.mostrarGuias) {
      g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(5f, 3f), 0f)
      g.color = GUIA
      c.guias.forEach { gu ->
        if (gu.vertical) g.draw(Line2D.Double(ox + gu.posicionMm * zoom, 0.0, ox + gu.posicionMm * zoom, height.toDouble()))
        else g.draw(Line2D.Double(0.0, oy + gu.posicionMm * zoom, width.toDouble(), oy + gu.posicionMm * zoom))
      }
    }
    g.stroke = BasicStroke(1f)

    // Contornos discretos de los objetos.
    c.elementos.filter { it.visible }.forEach { e ->
      if (e.id !in estudio.seleccion) {
        g.color = Color(0x55, 0x55, 0x55, 40)
        g.draw(contornoEnPantalla(e))
      }
    }

    // Selección.
    val seleccion = estudio.elementosSeleccionados
    seleccion.forEach { e ->
      val b = previa[e.id] ?: e
      g.stroke = BasicStroke(1.3f)
      g.color = if (e.bloqueado) Tema.ERROR else ACENTO
      g.draw(contornoEnPantalla(b))
      // Handles appear only for a single unlocked selection, and are hidden while a gesture
      // preview is active.
      if (seleccion.size == 1 && !e.bloqueado && previa.isEmpty()) {
        asas(b).forEachIndexed { i, p ->
          val lado = if (i == 8) 9.0 else 8.0
          val r = Rectangle2D.Double(p.x - lado / 2, p.y - lado / 2, lado, lado)
          g.color = Color.WHITE
          if (i == 8) g.fill(Ellipse2D.Double(r.x, r.y, r.width, r.height)) else g.fill(r)
          g.color = ACENTO
          if (i == 8) g.draw(Ellipse2D.Double(r.x, r.y, r.width, r.height)) else g.draw(r)
        }
      }
    }

    // Selección en curso, marco de inserción y ajuste magnético.
    creando?.let { r ->
      g.color = ACENTO
      g.stroke = BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(4f, 3f), 0f)
      g.draw(Rectangle2D.Double(ox + r.x * zoom, oy + r.y * zoom, r.width * zoom, r.height * zoom))
    }
    marcoDeSeleccion?.let { r ->
      g.color = Color(31, 120, 180, 30)
      val rp = Rectangle2D.Double(ox + r.x * zoom, oy + r.y * zoom, r.width * zoom, r.height * zoom)
      g.fill(rp)
      g.color = ACENTO
      g.stroke = BasicStroke(1f)
      g.draw(rp)
    }
    if (lineasMagneticas.isNotEmpty()) {
      g.color = MAGNETICO
      g.stroke = BasicStroke(1f)
      lineasMagneticas.forEach { (vertical, mm) ->
        if (vertical) g.draw(Line2D.Double(ox + mm * zoom, 0.0, ox + mm * zoom, height.toDouble()))
        else g.draw(Line2D.Double(0.0, oy + mm * zoom, width.toDouble(), oy + mm * zoom))
      }
    }
  }

  private fun contornoEnPantalla(e: Elemento): Shape {
    val r = Rectangle2D.Double(ox + e.x * zoom, oy + e.y * zoom, e.ancho * zoom, e.alto * zoom)
    // Rotation is in degrees, about the box centre, matching the rotation used for hit testing and
    // handles.
    if (e.rotacion == 0.0) return r
    return AffineTransform.getRotateInstance(Math.toRadians(e.rotacion), r.centerX, r.centerY).createTransformedShape(r)
  }

  /** Los 9 tiradores en coordenadas de pantalla (el último, por encima del objeto, es el giro). */
  private fun asas(e: Elemento): List<Point2D.Double> {
    val x0 = ox + e.x * zoom
    val y0 = oy + e.y * zoom
    val w = e.ancho * zoom
    val h = e.alto * zoom
    val puntos = listOf(
      x0 to y0, x0 + w / 2 to y0, x0 + w to y0, x0 + w to y0 + h / 2,
      x0 + w to y0 + h, x0 + w / 2 to y0 + h, x0 to y0 + h, x0 to y0 + h / 2,
      x0 + w / 2 to y0 - 22.0,
    )
    val t = AffineTransform.getRotateInstance(Math.toRadians(e.rotacion), x0 + w / 2, y0 + h / 2)
    return puntos.map { (x, y) -> Point2D.Double().also { t.transform(Point2D.Double(x, y), it) } }
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Búsqueda de elementos
  // ═══════════════════════════════════════════════════════════════════════════

  /** El elemento bajo un punto, con una holgura de 3 px alrededor de su borde. */
  fun elementoEn(xMm: Double, yMm: Double): Elemento? {
    val listaPintado = estudio.composicion.elementos
    // Se recorre al revés: lo que se pinta el último está delante.
    return listaPintado.asReversed().firstOrNull { e ->
      if (!e.visible) return@firstOrNull false
      // The point is rotated back by the element's angle around its centre, so it can be tested
      // against the unrotated box.
      val p = if (e.rotacion == 0.0) Point2D.Double(xMm, yMm) else {
        val punto = Point2D.Double()
        AffineTransform.getRotateInstance(-Math.toRadians(e.rotacion), e.x + e.ancho / 2, e.y + e.alto / 2)
          .transform(Point2D.Double(xMm, yMm), punto)
        punto
      }
      // 3 px expressed in millimetres. At zoom 3 that is 1 mm.
      val holgura = 3.0 / zoom
      p.x in (e.x - holgura)..(e.x + e.ancho + holgura) && p.y in (e.y - holgura)..(e.y + e.alto + holgura)
    }
  }

  private fun marcoEn(xMm: Double, yMm: Double): Elemento.MarcoDeMapa? =
    estudio.composicion.elementos.asReversed()
      .filterIsInstance<Elemento.MarcoDeMapa>()
      .firstOrNull { m ->
        val p = Point2D.Double()
        AffineTransform.getRotateInstance(-Math.toRadians(m.rotacion), m.x + m.ancho / 2, m.y + m.alto / 2)
          .transform(Point2D.Double(xMm, yMm), p)
        m.visible && m.rect.contains(p.x, p.y)
      }

  private fun menu(e: MouseEvent) {
    val mm = aHoja(e.x.toDouble(), e.y.toDouble())
    val bajo = elementoEn(mm.x, mm.y)
    if (bajo != null && bajo.id !in estudio.seleccion) estudio.seleccionar(listOf(bajo.id))
    menuContextual?.invoke(e)
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Creación de elementos con su herramienta
  // ═══════════════════════════════════════════════════════════════════════════

  private fun crear(r: Rectangle2D.Double, fin: Point2D.Double) {
    val herramienta = estudio.herramienta
    // Counts as a simple click only when both sides are under 2 mm. A drag of 2 mm or more in one
    // direction keeps the dragged box, even if it is flat in the other.
    val rect = if (r.width < 2.0 && r.height < 2.0) {
      // Clic simple: caja por defecto anclada en el clic, como en cualquier editor.
      val (w, al) = when (herramienta) {
        Herramienta.TEXTO -> 60.0 to 12.0
        Herramienta.LEYENDA -> 50.0 to 40.0
        Herramienta.ESCALA -> 60.0 to 10.0
        Herramienta.NORTE -> 16.0 to 16.0
        Herramienta.IMAGEN -> 25.0 to 25.0
        Herramienta.MAPA -> 80.0 to 60.0
        Herramienta.UBICACION -> 45.0 to 45.0
        Herramienta.RECTANGULO -> 40.0 to 25.0
        Herramienta.LINEA -> 50.0 to 1.0
        else -> 30.0 to 20.0
      }
      Rectangle2D.Double(fin.x, fin.y, w, al)
    } else r
    alCrear?.invoke(herramienta, rect)
    // The tool returns to selection after every insertion.
    estudio.herramienta = Herramienta.SELECCIONAR
  }

  /** Rueda sobre el mapa en la herramienta de moverlo = cambio de escala, anclado al puntero. */
  private fun escalaConRueda(marco: Elemento.MarcoDeMapa, mm: Point2D.Double, giro: Int) {
    val escalas = Escalas.ESTANDAR.map { it.toDouble() }
    val actual = marco.escala
    // A negative rotation picks the next smaller standard scale and a positive one the next
    // larger. The 1e-6 margin stops the current scale from being chosen again. At either end of
    // the list the scale stays and nothing changes.
    if (giro == 0) return
    val nueva = if (giro < 0) escalas.lastOrNull { it < actual - 1e-6 } ?: actual
    else escalas.firstOrNull { it > actual + 1e-6 } ?: actual
    if (nueva == actual) return
    val vista = VistaDeMarco(marco)
    val mundo = vista.aMundo(mm.x, mm.y)
    val k = nueva / actual
    // Scales the centre about the world point under the pointer, so that point stays put. With k =
    // 2, a centre 100 units from the pointer ends up 200 units away on the same side.
    val cx = mundo[0] + (marco.centroX - mundo[0]) * k
    val cy = mundo[1] + (marco.centroY - mundo[1]) * k
    estudio.cambiarElemento(marco.copy(centroX = cx, centroY = cy, escala = nueva), "rueda:${marco.id}")
    alInformar("${Idiomas.t("Escala")} ${Escalas.texto(nueva)}")
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Posición indicada en la barra de estado
  // ═══════════════════════════════════════════════════════════════════════════

  private fun informarPosicion(mm: Point2D.Double) {
    // Locale.US forces a decimal point whatever the system language.
    val partes = mutableListOf(String.format(Locale.US, "%.1f × %.1f mm", mm.x, mm.y))
    marcoEn(mm.x, mm.y)?.let { marco ->
      val vista = VistaDeMarco(marco)
      val m = vista.aMundo(mm.x, mm.y)
      if (!vista.sistema.esGeografico) {
        partes += "E " + LineasDeCuadricula.rotulo(m[0], true, FormatoDeCoordenada.METROS, false, 1) +
          "  N " + LineasDeCuadricula.rotulo(m[1], false, FormatoDeCoordenada.METROS, false, 1)
      }
      val ll = vista.sistema.desproyectar(m[0], m[1])
      partes += "${LineasDeCuadricula.gms(ll[1], false)}  ${LineasDeCuadricula.gms(ll[0], true)}"
      partes += Escalas.texto(marco.escala)
    }
    alInformar(partes.joinToString("   ·   "))
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Movimiento y redimensionado
  // ═══════════════════════════════════════════════════════════════════════════

  /** Ajuste magnético de un desplazamiento: a la cuadrícula de 5 mm o a guías y objetos. */
  private fun ajuste(sel: List<Elemento>, dx: Double, dy: Double): Pair<Double, Double> {
    lineasMagneticas = emptyList()
    if (!estudio.ajustarAObjetos && !estudio.ajustarACuadricula) return 0.0 to 0.0

    val x0 = sel.minOf { it.x } + dx; val x1 = sel.maxOf { it.x + it.ancho } + dx
    val y0 = sel.minOf { it.y } + dy; val y1 = sel.maxOf { it.y + it.alto } + dy

    // The 5 mm grid is used only while object snapping is off. It moves the left and top edges
    // onto the grid. For example, x0 = 12.3 gives an adjustment of −2.3.
    if (estudio.ajustarACuadricula && !estudio.ajustarAObjetos) {
      val paso = 5.0
      return (Math.round(x0 / paso) * paso - x0) to (Math.round(y0 / paso) * paso - y0)
    }

    // The snap reach is 6 screen pixels expressed in millimetres, so it feels the same at any
    // zoom.
    val umbral = 6.0 / zoom
    val excluir = sel.map { it.id }.toSet()
    val (objetivosX, objetivosY) = objetivos(excluir)

    // The left edge, centre and right edge are all tried, and the nearest match wins.
    val bx = mejor(umbral, listOf(x0, (x0 + x1) / 2, x1), objetivosX)
    val by = mejor(umbral, listOf(y0, (y0 + y1) / 2, y1), objetivosY)
    lineasMagneticas = listOfNotNull(bx?.let { true to it.second }, by?.let { false to it.second })
    return (bx?.first ?: 0.0) to (by?.first ?: 0.0)
  }

  /** Candidatos de imantación: guías, bordes y centros de los otros elementos, bordes de la página. */
  private fun objetivos(excluir: Set<String>): Pair<List<Double>, List<Double>> {
    val c = estudio.composicion
    val x = mutableListOf(0.0, c.pagina.anchoMm / 2, c.pagina.anchoMm)
    val y = mutableListOf(0.0, c.pagina.altoMm / 2, c.pagina.altoMm)
    c.guias.forEach { if (it.vertical) x += it.posicionMm else y += it.posicionMm }
    // Rotated elements are left out, because their unrotated box is not where they appear on
    // screen.
    c.elementos.filter { it.visible && it.id !in excluir && it.rotacion == 0.0 }.forEach { o ->
      x += listOf(o.x, o.x + o.ancho / 2, o.x + o.ancho)
      y += listOf(o.y, o.y + o.alto / 2, o.y + o.alto)
    }
    return x to y
  }

  /** Mejor alineación posible entre los bordes del objeto movido y los objetivos. */
  private fun mejor(umbral: Double, bordes: List<Double>, objetivos: List<Double>): Pair<Double, Double>? {
    var best: Pair<Double, Double>? = null
    for (b in bordes) for (t in objetivos) {
      val d = t - b
      // The comparison is strict, so on a tie the first pair found is kept. The result is (offset
      // to apply, target line).
      if (abs(d) <= umbral && (best == null || abs(d) < abs(best.first))) best = d to t
    }
    return best
  }

  /** Nueva caja al arrastrar el tirador `asa` hasta `mm`. Imanta a bordes y centros vecinos. */
  private fun redimensionar(e: Elemento, mm: Point2D.Double, proporcional: Boolean): Elemento {
    val cx = e.x + e.ancho / 2
    val cy = e.y + e.alto / 2
    // El punto se lleva a los ejes locales del objeto.
    val local = Point2D.Double()
    AffineTransform.getRotateInstance(-Math.toRadians(e.rotacion), cx, cy).transform(mm, local)

    var izq = e.x; var arr = e.y; var der = e.x + e.ancho; var aba = e.y + e.alto
    var px = local.x; var py = local.y

    // Resizing snaps only for unrotated elements, because the targets are in sheet axes.
    if (e.rotacion == 0.0 && estudio.ajustarAObjetos) {
      val (ox2, oy2) = objetivos(setOf(e.id))
      val u = 6.0 / zoom
      ox2.minByOrNull { abs(it - px) }?.let { if (abs(it - px) <= u) { px = it; lineasMagneticas = listOf(true to it) } }
      oy2.minByOrNull { abs(it - py) }?.let { if (abs(it - py) <= u) { py = it; lineasMagneticas = lineasMagneticas + (false to it) } }
    }

    when (asa) {
      0 -> { izq = px; arr = py }
      1 -> arr = py
      2 -> { der = px; arr = py }
      3 -> der = px
      4 -> { der = px; aba = py }
      5 -> aba = py
      6 -> { izq = px; aba = py }
      7 -> izq = px
    }

    // No side becomes smaller than 1 mm.
    var w = max(der - izq, 1.0)
    var h = max(aba - arr, 1.0)
    // Shift on a corner keeps the proportions using the larger of the two factors, and the
    // opposite corner stays fixed. For example, 40×20 dragged to 50×22 gives k = max(1.25, 1.1) =
    // 1.25, so the box becomes 50×25.
    if (proporcional && asa in listOf(0, 2, 4, 6)) {
      val k = maxOf(w / e.ancho, h / e.alto)
      w = e.ancho * k; h = e.alto * k
      if (asa == 0 || asa == 6) izq = der - w
      if (asa == 0 || asa == 2) arr = aba - h
    }
    return e.enCaja(min(izq, der), min(arr, aba), w, h)
  }

  fun agregarGuia(vertical: Boolean, mm: Double) {
    val c = estudio.composicion
    estudio.cambiar(c.copy(guias = c.guias + Guia(vertical, mm)))
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Dibujo en segundo plano
  // ═══════════════════════════════════════════════════════════════════════════

  private class Instantanea(val img: BufferedImage, val zoom: Double, val ox: Double, val oy: Double)

  /** Dibuja la hoja en el acto, en el hilo que llama, y la deja como imagen caché. */
  internal fun dibujarYa() {
    /**
     * BufferedImage rejects zero sizes, so at least 1×1 is used.
     */
    val w = width.coerceAtLeast(1)
    val h = height.coerceAtLeast(1)
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    /**
     * Translating before scaling gives px = ox + mm·zoom, the same mapping as the live view.
     */
    g.translate(ox, oy)
    g.scale(zoom, zoom)
    DibujanteDePagina.dibujar(SuperficieJava2D(g, zoom, esPantalla = true), estudio.composicion)
    g.dispose()
    cache = Instantanea(img, zoom, ox, oy)
    dibujando = false
  }

  /** Deja la vista encajando la página sin esperar a la primera pintura del lienzo. */
  internal fun encuadrarYa() {
    primeraVez = false
    paginaCompleta()
  }

  private fun lanzarDibujo() {
    val w = width
    val h = height
    // Nothing is drawn before layout. `componentResized` requests the drawing again once a size
    // exists.
    if (w <= 0 || h <= 0) return
    // Each request takes a new generation number. A render checks it to stop early, and its image
    // is dropped once a newer request exists.
    val gen = generacion.incrementAndGet()
    // The composition and the view are copied here, on the event thread. The worker then draws
    // from these values and never reads the live fields.
    val c = estudio.composicion
    val z = zoom
    val x0 = ox
    val y0 = oy
    dibujando = true
    repaint()
    hilo.submit { dibujarHoja(w, h, x0, y0, z, c, gen) }
  }

  private fun dibujarHoja(w: Int, h: Int, x0: Double, y0: Double, z: Double, c: Composicion, gen: Int) {
    try {
      val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
      val g = img.createGraphics()
      // Se pinta directamente en píxeles de pantalla.
      g.translate(x0, y0)
      g.scale(z, z)
      DibujanteDePagina.dibujar(
        SuperficieJava2D(g, z, esPantalla = true), c,
        // Un dibujo ya superado por otro más nuevo puede abandonarse.
        DibujanteDeMapa.Opciones(cancelado = { gen != generacion.get() }),
      )
      g.dispose()
      // A superseded render is discarded before it posts anything to the event thread.
      if (gen != generacion.get()) return
      SwingUtilities.invokeLater { entregarHoja(gen, img, z, x0, y0) }
    } catch (e: Throwable) {
      registrarError("CartoStudio: no se pudo dibujar la hoja", e)
      SwingUtilities.invokeLater { dibujando = false; repaint() }
    }
  }

  private fun entregarHoja(gen: Int, img: BufferedImage, z: Double, x0: Double, y0: Double) {
    // Una imagen vieja no puede aparecer después de una más nueva, aunque tarde más en llegar.
    if (gen != generacion.get()) return
    cache = Instantanea(img, z, x0, y0)
    dibujando = false
    repaint()
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Movimiento del mapa
  // ═══════════════════════════════════════════════════════════════════════════

  private class ArrastreDeMapa(val marco: Elemento.MarcoDeMapa, var dxPx: Double = 0.0, var dyPx: Double = 0.0)
}
