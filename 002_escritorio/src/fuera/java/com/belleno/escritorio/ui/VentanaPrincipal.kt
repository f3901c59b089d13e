package com.belleno.escritorio.ui

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.actualizacion.Actualizaciones
import com.belleno.escritorio.automatizacion.Servidor
import com.belleno.escritorio.consola.ModuloConsola
import com.belleno.escritorio.cuenta.Acceso
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.modulos.DialogoDeAcceso
import com.belleno.escritorio.modulos.ModuloAcercaDe
import com.belleno.escritorio.modulos.ModuloAjustes
import com.belleno.escritorio.modulos.ModuloAuditoria
import com.belleno.escritorio.modulos.ModuloEspecies
import com.belleno.escritorio.modulos.ModuloExplorador
import com.belleno.escritorio.modulos.ModuloHerramientas
import com.belleno.escritorio.modulos.ModuloInicio
import com.belleno.escritorio.modulos.ahusamiento.ModuloAhusamiento
import com.belleno.escritorio.modulos.carbono.ModuloCarbono
import com.belleno.escritorio.modulos.censo.ModuloCenso
import com.belleno.escritorio.modulos.circulares.ModuloCirculares
import com.belleno.escritorio.modulos.cuadradas.ModuloCuadradas
import com.belleno.escritorio.modulos.parcelas.ModuloParcelas
import com.belleno.escritorio.modulos.productos.ModuloProductos
import com.belleno.escritorio.proyecto.Preferencias
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * La ventana principal: barra lateral de módulos a la izquierda, área de trabajo a la derecha
 * y barra de estado abajo. Cada módulo se construye la primera vez que se abre y queda
 * guardado.
 */
class VentanaPrincipal : JFrame("BelleNo Desktop Professional  0.44.0") {

    private val estado = BarraEstado()
    private val areaCentral = JPanel(CardLayout())
    private val cabeceraTitulo = Tema.titulo("", 17f)
    private val cabeceraDescripcion = Tema.subtitulo("")
    private val barraLateral: BarraLateral
    private val avisoDeActualizacion = AvisoDeActualizacion(alPulsarRecargar = { reiniciarActualizado() })
    /**
     * The callback ends up calling barraLateral, which is only assigned in init. It must not run
     * while the modules are being constructed, only after the window is built.
     */
    private val modulos = catalogoDeModulos(estado, alIrA = { ir -> irA(ir) })
    private val construidos = HashMap<String, Modulo>()
    private var idVisible: String = ""
    private var ventanaAi: JDialog? = null

    init {
        defaultCloseOperation = EXIT_ON_CLOSE
        iconImages = Icono.imagenes()
        val pantalla = Toolkit.getDefaultToolkit().screenSize
        // On a 1920x1080 screen 0.86 gives 1651 by 928, so the width is clamped to 1600 and the
        // height stays at 928. A 1280x720 screen gives 1100 by 619, and the height is raised to
        // 640. The lower clamps sit above the minimum size set below.
        val ancho = (pantalla.width * 0.86).toInt().coerceIn(1024, 1600)
        val alto = (pantalla.height * 0.86).toInt().coerceIn(640, 980)
        preferredSize = Dimension(ancho, alto)
        minimumSize = Dimension(1000, 620)

        barraLateral = BarraLateral(modulos) { mostrar(it) }
        val centro = JPanel(BorderLayout()).apply {
            background = Tema.FONDO
            val arriba = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                background = Tema.FONDO
                add(avisoDeActualizacion)
                add(cabecera())
            }
            add(arriba, BorderLayout.NORTH)
            add(areaCentral, BorderLayout.CENTER)
        }
        val division = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, barraLateral, centro).apply {
            dividerLocation = 214
            dividerSize = 1
            border = null
        }
        contentPane.layout = BorderLayout()
        contentPane.add(AccesoAi(division) { abrirAi() }, BorderLayout.CENTER)
        contentPane.add(estado, BorderLayout.SOUTH)

        pack()
        setLocationRelativeTo(null)
        // El último módulo visto si sigue en la lista; si no, el primero.
        val ultimo = Preferencias.ultimoModulo() ?: modulos.first().id
        barraLateral.seleccionar(if (modulos.any { it.id == ultimo }) ultimo else modulos.first().id)
        LaVentana.registrar(this)

        addWindowListener(object : WindowAdapter() {})

        // Si la licencia llega a faltar, la ventana se oculta y el diálogo de acceso vuelve a pedirla.
        Cuenta.avisarAlCambiar {
            // This listener can fire from the background account check started in abrir, so the
            // work is moved onto the event thread.
            SwingUtilities.invokeLater { siNoHayAccesoPedirlo() }
        }
        Actualizaciones.avisarAlCambiar { estado ->
            SwingUtilities.invokeLater {
                avisoDeActualizacion.mostrar(estado)
                DialogoDeActualizacion.anunciar(this, estado, reiniciarSiEstaVisto = { reiniciarActualizado() })
            }
        }
        // Un idioma nuevo lo construido no lo refleja: los módulos ya creados se rehacen y la
        // cabecera se vuelve a pintar en el idioma que toca.
        Idiomas.alCambiarRehacer {
            rehacerPorIdioma()
        }
    }

    private fun cabecera(): JPanel {
        val p = JPanel(BorderLayout())
        p.background = Tema.PANEL
        p.border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(14, 18, 12, 18))
        val textos = JPanel()
        textos.layout = BoxLayout(textos, BoxLayout.Y_AXIS)
        textos.background = Tema.PANEL
        cabeceraTitulo.alignmentX = LEFT_ALIGNMENT
        cabeceraDescripcion.alignmentX = LEFT_ALIGNMENT
        textos.add(cabeceraTitulo)
        textos.add(Box.createVerticalStrut(3))
        textos.add(cabeceraDescripcion)
        p.add(textos, BorderLayout.WEST)
        return p
    }

    /** La ventana de BelleNo AI. Se crea una vez y se reabre; Escape la oculta. */
    private fun abrirAi() {
        val w = ventanaAi ?: JDialog(this, "BelleNo AI", false).apply {
            defaultCloseOperation = JDialog.HIDE_ON_CLOSE
            contentPane.add(PanelAi())
            val pantalla = Toolkit.getDefaultToolkit().screenSize
            size = Dimension(
                (pantalla.width * 0.40).toInt().coerceIn(560, 860),
                (pantalla.height * 0.74).toInt().coerceIn(540, 920),
            )
            minimumSize = Dimension(520, 460)
            setLocationRelativeTo(this@VentanaPrincipal)
            // Escape hides the dialog instead of disposing it, so the PanelAi kept in ventanaAi
            // keeps its contents between openings.
            rootPane.registerKeyboardAction({ isVisible = false },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW)
        }.also { ventanaAi = it }
        w.isVisible = true
        w.toFront()
    }

    private fun mostrar(modulo: Modulo) {
        // Each module's id is also its card name, so ids must be unique. A module is added to the
        // card panel once and then reused.
        if (modulo.id !in construidos) {
            areaCentral.add(modulo.componente(), modulo.id)
            construidos[modulo.id] = modulo
        }
        (areaCentral.layout as CardLayout).show(areaCentral, modulo.id)
        idVisible = modulo.id
        cabeceraTitulo.text = modulo.titulo
        cabeceraDescripcion.text = modulo.descripcion
        // This is saved on every switch and read back at startup to reopen the same module.
        Preferencias.guardarUltimoModulo(modulo.id)
        modulo.alMostrar()
        estado.refrescar()
    }

    /** Navega al módulo con ese id (lo usan los accesos directos del inicio). */
    fun irA(id: String) = barraLateral.seleccionar(id)

    /** Evita abrir el diálogo de acceso dos veces a la vez. */
    private var pidiendoAcceso = false

    /** Sin acceso, la ventana se oculta y vuelve a pedirlo: si no se consigue, el programa se cierra. */
    private fun siNoHayAccesoPedirlo() {
        if (!Acceso.hay() && !pidiendoAcceso) {
            // The flag is set before the dialog opens. It is cleared in finally, so an exception
            // from the dialog cannot block every later prompt.
            pidiendoAcceso = true
            isVisible = false
            try {
                DialogoDeAcceso.pedir()
            } finally {
                pidiendoAcceso = false
            }
            // If access is still missing after the dialog, the program ends with status 0 and the
            // window is never shown again.
            if (!Acceso.hay()) {
                dispose()
                exitProcess(0)
            }
            // The modules are rebuilt before the window is shown again.
            rehacerPorIdioma()
            isVisible = true
            toFront()
            estado.refrescar()
        }
    }

    /** Tira los módulos construidos y vuelve a mostrar el que estaba a la vista, rehecho. */
    private fun rehacerPorIdioma() {
        // idVisible stays empty until the first mostrar, so the first module is the fallback.
        val volverA = idVisible.ifBlank { modulos.first().id }
        // The map and the card panel are cleared together. Otherwise a module would count as built
        // while its card was gone, or a second card would be added under the same name.
        construidos.clear()
        areaCentral.removeAll()
        barraLateral.seleccionar(volverA)   // rehace y muestra el módulo (los construidos[id] están vacíos y se reconstruyen)
        areaCentral.revalidate()
        areaCentral.repaint()
    }

    /** Avisa de que el programa se acaba de actualizar a esta versión, con sus notas. */
    fun decirQueSeActualizo() {
        avisoDeActualizacion.yaSeActualizo("0.44.0", Actualizaciones.notasDeLaVersionQueCorre())
    }

    /** "Reiniciar y actualizar": relanza desde la carpeta ya descargada y cierra. */
    private fun reiniciarActualizado() {
        // This does nothing unless a downloaded update is ready.
        val lista = (Actualizaciones.estado as? Actualizaciones.Estado.Lista) ?: return
        // If the launch fails, the current version keeps running and only a warning is shown.
        if (!Actualizaciones.aplicar(lista.carpeta)) {
            JOptionPane.showMessageDialog(this,
                Idiomas.t("No se pudo arrancar la actualizacion. Descarga el programa otra vez desde la pagina oficial."), Idiomas.t("Actualizacion"), JOptionPane.WARNING_MESSAGE)
            return
        }
        dispose()
        exitProcess(0)
    }

    /** Id del módulo que está a la vista. */
    fun moduloActual(): String = idVisible

    /** Texto del título de la cabecera. */
    fun tituloActual(): String = cabeceraTitulo.text ?: ""

    /** Ids de todos los módulos del menú lateral. */
    fun idsDeModulos(): List<String> = modulos.map { it.id }

    /** Título y descripción del módulo con ese id, o null si no existe. */
    fun descripcionDe(id: String): String? =
        modulos.firstOrNull { it.id == id }?.let { "${it.titulo} - ${it.descripcion}" }

    /** El área central, para colgarle una barra de trabajo justo encima sin tocar el contenido. */
    fun areaDeTrabajo(): JComponent = areaCentral

    companion object {
        /**
         * Monta y enseña la ventana principal. Si ya hay una versión nueva lista y se puede
         * instalar sola, la aplica y cierra en vez de abrirse.
         */
        fun abrir() {
            // Si ya quedó lista una versión nueva, se instala antes de abrir nada.
            runCatching {
                // Failures while cleaning up or installing a pending update are swallowed, so they
                // never stop the program from opening.
                Actualizaciones.limpiarViejas()
                Actualizaciones.preparadaPendiente()?.let { (_, carpeta) ->
                    if (Actualizaciones.sePuedeInstalarSolo() && Actualizaciones.aplicar(carpeta)) exitProcess(0)
                }
            }
            Tema.instalar()
            // These daemon threads never keep the JVM alive after the window closes.
            Thread({ runCatching { Anfitrion.cargarCatalogoDeEspecies() } }, "catalogo")
                .apply { isDaemon = true }.start()
            // El puente a Claude arranca con el programa según la preferencia guardada.
            runCatching { Servidor.alArrancarElPrograma(Preferencias.conexionClaude()) }
            // Al cerrar el programa se cierra también el puente.
            Runtime.getRuntime().addShutdownHook(Thread({ runCatching { Servidor.cerrar() } }, "puente-cierre"))
            // Sin acceso se comprueba la cuenta y, si aún falta, se pide; sin acceso no se abre.
            if (!Acceso.hay()) runCatching { Cuenta.comprobarUnaVez() }
            if (!Acceso.hay()) runCatching {
                // invokeAndWait blocks until the dialog returns, so the check on the next line
                // sees its result.
                SwingUtilities.invokeAndWait { DialogoDeAcceso.pedir() }
            }
            if (!Acceso.hay()) exitProcess(0)
            // Y otra vez en 2do plano, sin retrasar la apertura.
            Thread({ runCatching { Cuenta.comprobarUnaVez() } }, "cuenta").apply { isDaemon = true }.start()
            // Y si hay versión nueva, se baja sola, en 2do plano.
            Thread({ runCatching { Actualizaciones.comprobarYDescargar() } }, "actualizacion").apply { isDaemon = true }.start()
            // Justo después de una actualización, aviso de qué se actualizó
            // (la versión vista se lee antes de apuntar la actual).
            val seActualizo = Actualizaciones.seAcabaDeActualizar(Actualizaciones.versionAnteriorVista())
            runCatching { Actualizaciones.apuntarVersionVista() }
            SwingUtilities.invokeLater {
                // The window is built and shown on the event thread, after all the access checks
                // have passed.
                val ventana = VentanaPrincipal()
                ventana.isVisible = true
                if (seActualizo) ventana.decirQueSeActualizo()
            }
        }

        /** Todos los módulos de la ventana principal, en el orden del menú lateral. */
        fun catalogoDeModulos(
            estado: BarraEstado = BarraEstado(),
            alIrA: (String) -> Unit = {},
        ): List<Modulo> = listOf(
            ModuloInicio({ alIrA(it) }),
            ModuloParcelas(estado),
            ModuloCuadradas(estado),
            ModuloCirculares(estado),
            ModuloCenso(estado),
            ModuloAhusamiento(estado),
            ModuloProductos(estado),
            ModuloCarbono(estado),
            ModuloAuditoria(estado),
            ModuloExplorador(estado),
            ModuloEspecies(),
            ModuloHerramientas(),
            ModuloConsola(),
            ModuloAjustes(),
            ModuloAcercaDe(),
        )
    }
}
