package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.Icono
import com.belleno.escritorio.ui.Idiomas
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * La superficie visual de Automatizar: una ventana PROPIA y NO modal.
 * Posición y tamaño se recuerdan.
 *
 * El contenido se pasa armado: esto solo hace ventana.
 */
class VentanaDeAutomatizacion(
  private val contenido: JComponent,
  private val alCambiarVisible: (Boolean) -> Unit = {},
) {

  private var ventana: JDialog? = null

  val visible: Boolean get() = ventana?.isVisible ?: false

  /** La abre por primera vez junto a [desde], o la trae al frente. El contenido no
   * se re-crea entre aperturas: el formulario y sus correcciones siguen ahí. */
  fun abrir(desde: Component?) {
    // A disposed dialog is not reused. The same contenido moves into the new one, so its state
    // survives.
    val v = ventana?.takeIf { it.isDisplayable }
      ?: crear(desde?.let { SwingUtilities.getWindowAncestor(it) }).also { ventana = it }
    // Under test the window is handed over and never shown.
    mostrarParaPruebas?.let { it(v); return }
    if (!v.isVisible) v.isVisible = true
    v.toFront()
    v.requestFocus()
  }

  fun cerrar() { ventana?.dispose() }

  private fun crear(duena: Window?): JDialog {
    val v = JDialog(duena, Idiomas.t(TITULO), Dialog.ModalityType.MODELESS)
    v.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
    v.iconImages = Icono.imagenes()
    v.contentPane.add(contenido)
    v.minimumSize = Dimension(460, 520)

    // Donde quedó la última vez si todavía cabe en alguna pantalla conectada;
    // si no —se desconectó el monitor, o se movió el equipo—, junto a la
    // ventana dueña, dentro de su monitor.
    v.bounds = recordado()?.takeIf(::cabeEnAlgunaPantalla) ?: junto(duena)

    // Escape disposes the dialog, which fires windowClosed below.
    v.rootPane.registerKeyboardAction(
      { v.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW,
    )
    v.addComponentListener(object : ComponentAdapter() {
      // Every move or resize is saved. guardar ignores events while the dialog is not showing.
      override fun componentMoved(e: ComponentEvent) = guardar(v)
      override fun componentResized(e: ComponentEvent) = guardar(v)
      override fun componentShown(e: ComponentEvent) = alCambiarVisible(true)
    })
    v.addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) {
        // An identity check, so closing an older dialog cannot clear a newer one.
        if (ventana === v) ventana = null
        alCambiarVisible(false)
      }
    })
    return v
  }

  /** Una ventana cómoda: más chica que el monitor, arriba a la derecha de la
   * ventana dueña y dentro de su pantalla. */
  private fun junto(duena: Window?): Rectangle {
    val cfg = duena?.graphicsConfiguration
      ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
    val pantalla = cfg.bounds
    val ancho = ANCHO.coerceAtMost(pantalla.width - 40)
    // A 1080px screen gives 928, capped to 900. A 768px screen gives 660, and 560 is the floor
    // unless the screen is smaller.
    val alto = (pantalla.height * 0.86).toInt().coerceIn(560, 900).coerceAtMost(pantalla.height - 40)
    val ref = duena?.bounds ?: pantalla
    // The right edge sits 36px inside the owner's right edge, clamped to 10px screen margins. The
    // width cap above keeps this range non-empty.
    val x = (ref.x + ref.width - ancho - 36).coerceIn(pantalla.x + 10, pantalla.x + pantalla.width - ancho - 10)
    val y = (ref.y + 70).coerceIn(pantalla.y + 10, pantalla.y + pantalla.height - alto - 10)
    return Rectangle(x, y, ancho, alto)
  }

  private fun guardar(v: JDialog) {
    if (!v.isShowing) return // solo se recuerda la geometría de una ventana en pantalla
    val b = v.bounds
    runCatching { Preferencias.guardarTexto(CLAVE, "${b.x},${b.y},${b.width},${b.height}") }
  }

  private fun recordado(): Rectangle? = runCatching {
    // The stored format is "x,y,w,h". Any non-integer throws and yields null. Sizes under 300 are
    // rejected.
    val n = Preferencias.texto(CLAVE)?.split(',')?.map { it.trim().toInt() } ?: return null
    if (n.size != 4 || n[2] < 300 || n[3] < 300) null else Rectangle(n[0], n[1], n[2], n[3])
  }.getOrNull()

  /** La franja de la barra de título toca alguna pantalla: defensa contra
   * reabrirla fuera de todo monitor. */
  private fun cabeEnAlgunaPantalla(r: Rectangle): Boolean = runCatching {
    // A 30px strip inset 40px per side, at least 40 wide. Clicking it lets the user drag the
    // window back.
    val titulo = Rectangle(r.x + 40, r.y, (r.width - 80).coerceAtLeast(40), 30)
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
      .any { it.defaultConfiguration.bounds.intersects(titulo) }
  }.getOrElse { false }

  /** La ventana creada, para que la prueba la navegue. */
  internal fun ventana(): JDialog? = ventana

  companion object {
    const val TITULO = "Automatizar · CartoStudio"
    private const val ANCHO = 620
    private const val CLAVE = "cartostudio.automatizar.ventana"

    /** Gancho para pruebas: si no es null, recibe la ventana en lugar de
     * mostrarla. */
    @Volatile
    internal var mostrarParaPruebas: ((JDialog) -> Unit)? = null
  }
}
