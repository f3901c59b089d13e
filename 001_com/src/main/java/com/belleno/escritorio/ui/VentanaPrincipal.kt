package com.belleno.escritorio.ui

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.actualizacion.Actualizaciones
import com.belleno.escritorio.automatizacion.ConexionConClaude
import com.belleno.escritorio.automatizacion.Servidor
import com.belleno.escritorio.cartostudio.ui.ModuloCartoStudio
import com.belleno.escritorio.consola.ModuloConsola
import com.belleno.escritorio.cuenta.Acceso
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.datos.EscuchaDelTelefono
import com.belleno.escritorio.datos.PulsoDeInstalacion
import com.belleno.escritorio.datos.RecepcionDelTelefono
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
import com.belleno.escritorio.modulos.crecimiento.ModuloCrecimiento
import com.belleno.escritorio.modulos.cuadradas.ModuloCuadradas
import com.belleno.escritorio.modulos.estadistica.ModuloEstadistica
import com.belleno.escritorio.modulos.parcelas.ModuloParcelas
import com.belleno.escritorio.modulos.productos.ModuloProductos
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.proyecto.Proyectos

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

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
 * La ventana del programa: a la izquierda la barra, a la derecha el módulo elegido.
 *
 * Usa [CardLayout] para mostrar un módulo a la vez. Cada módulo se construye la primera vez que se
 * entra en él y se queda hecho.
 */
class VentanaPrincipal : JFrame("BelleNo Desktop Professional  0.59.2") {

    /** La barra de estado del pie. Compartida por todos los módulos. */
    private val estado = BarraEstado()

    private val areaCentral = JPanel(CardLayout())
    private val cabeceraTitulo = Tema.titulo("", tam = 17f)
    private val cabeceraDescripcion = Tema.subtitulo("")
    private val barraLateral: BarraLateral
    /** La cabecera con título y descripción. Se oculta cuando un módulo usa toda la ventana. */
    private lateinit var panelCabecera: JPanel

    /** La barra tiene dos tamaños: completa, o plegada en una franja. */
    private val division: JSplitPane
    /**
     * Lazy because this property is declared above modulos, which it reads. It is built on first
     * use, from mostrar or plegarBarra, by which time modulos is already filled.
     */
    private val franja: FranjaPlegada by lazy {
        FranjaPlegada(modulos, ::irA, { desplegarBarra(porElTecnico = true) })
    }
    private var plegada = false

    /** Avisa cuando hay una actualización lista; desde él se reinicia con ella. */
    private val avisoDeActualizacion = AvisoDeActualizacion { reiniciarActualizado() }

    /** Avisa de cómo quedó el puente con Claude. */
    private val avisoDeClaude = AvisoDeClaude()

    private val modulos: List<Modulo> = catalogoDeModulos(estado) { irA(it) }
    private val construidos = HashMap<String, Modulo>()
    private var idVisible = ""

    /** Los envíos del teléfono que ya se le preguntaron al técnico en esta sesión: no repreguntar. */
    private val yaVistos = Collections.synchronizedSet(mutableSetOf<String>())

    /** Que no se abran dos avisos de envíos a la vez si llega otro mientras el primero sigue en pantalla. */
    private val avisoDeEnviosAbierto = AtomicBoolean(false)

    /** Cuándo se miró el buzón por última vez. */
    @Volatile
    private var ultimaMirada = 0L

    /** La ventana de la IA, una sola: se esconde y se vuelve a mostrar. */
    private var ventanaAi: JDialog? = null

    /** Que no se abran dos diálogos de acceso a la vez. */
    private var pidiendoAcceso = false

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        iconImages = Icono.imagenes()

        // Casi toda la pantalla, dentro de unos límites.
        val pantalla = Toolkit.getDefaultToolkit().screenSize
        // For example, 1920×1080 gives 1600×928, and 1280×720 gives 1100×640 once the height is
        // raised to the minimum.
        val ancho = (pantalla.width * 0.86).toInt().coerceIn(1024, 1600)
        val alto = (pantalla.height * 0.86).toInt().coerceIn(640, 980)
        preferredSize = Dimension(ancho, alto)
        minimumSize = Dimension(1000, 620)

        barraLateral = BarraLateral(modulos) { modulo -> mostrar(modulo) }
        // Plegarla desde la propia barra cuenta como elección del técnico.
        barraLateral.alPlegar = { plegarBarra(porElTecnico = true) }
        val centro = JPanel(BorderLayout()).apply {
            background = Tema.FONDO
            // Arriba de todo, antes que la cabecera: los avisos de versión y de Claude.
            val arriba = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                background = Tema.FONDO
                add(avisoDeActualizacion)
                add(avisoDeClaude)
                // panelCabecera is assigned here, so this must stay ahead of the first seleccionar
                // call below. mostrar reads it, and a lateinit read before assignment throws.
                add(cabecera().also { panelCabecera = it })
            }
            add(arriba, BorderLayout.NORTH)
            add(areaCentral, BorderLayout.CENTER)
        }
        division = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, barraLateral, centro).apply {
            dividerLocation = BarraLateral.ANCHO
            dividerSize = 1
            border = null
        }
        // La división va dentro del acceso a la IA.
        contentPane.layout = BorderLayout()
        contentPane.add(AccesoAi(division) { abrirAi() }, BorderLayout.CENTER)
        contentPane.add(estado, BorderLayout.SOUTH)

        // pack() takes the preferredSize set above.
        pack()
        setLocationRelativeTo(null)

        // Abrir donde se dejó. Si ese módulo ya no existe, el primero de la lista.
        val ultimo = Preferencias.ultimoModulo() ?: modulos.first().id
        // A saved id that no longer matches any module falls back to the first one.
        barraLateral.seleccionar(if (modulos.any { it.id == ultimo }) ultimo else modulos.first().id)

        LaVentana.registrar(this)

        addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                // Runs when the window is closed with its close button; the process ends here.
                PulsoDeInstalacion.salir()
                exitProcess(0)
            }
        })

        // Si cambia la cuenta y ya no hay acceso, se pide otra vez.
        Cuenta.avisarAlCambiar { SwingUtilities.invokeLater { siNoHayAccesoPedirlo() } }

        // Cuando cambia el estado de la actualización, se avisa arriba y se anuncia en un diálogo.
        Actualizaciones.avisarAlCambiar { estado ->
            SwingUtilities.invokeLater {
                avisoDeActualizacion.mostrar(estado)
                DialogoDeActualizacion.anunciar(this, estado) { reiniciarActualizado() }
            }
        }

        // Al cambiar de idioma se rehacen las pantallas que quedaron traducidas al idioma de antes.
        Idiomas.alCambiarRehacer {
            rehacerPorIdioma()
        }
    }

    private fun cabecera(): JPanel {
        val panel = object : JPanel(BorderLayout()) {
            // Dentro del BoxLayout de arriba, que no crezca a lo alto.
            override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
        }
        return panel.apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(14, 18, 12, 18))

            val textos = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                background = Tema.PANEL
                cabeceraTitulo.alignmentX = Component.LEFT_ALIGNMENT
                cabeceraDescripcion.alignmentX = Component.LEFT_ALIGNMENT
                add(cabeceraTitulo)
                add(Box.createVerticalStrut(3))
                add(cabeceraDescripcion)
            }
            add(textos, BorderLayout.WEST)
        }
    }

    /** La ventana de la IA, aparte. Se esconde con la tecla de escape o con su equis. */
    private fun abrirAi() {
        // One dialog per window: it is built once and then only hidden and shown again, so PanelAi
        // keeps its state.
        val v = ventanaAi ?: JDialog(this, "BelleNo AI", false).apply {
            defaultCloseOperation = JDialog.HIDE_ON_CLOSE
            contentPane.add(PanelAi())
            val pantalla = Toolkit.getDefaultToolkit().screenSize
            // For example, 1920×1080 gives 768×799, and 1280×720 gives 560×540 after clamping.
            size = Dimension((pantalla.width * 0.40).toInt().coerceIn(560, 860), (pantalla.height * 0.74).toInt().coerceIn(540, 920))
            minimumSize = Dimension(520, 460)
            setLocationRelativeTo(this@VentanaPrincipal)
            // Escape hides the dialog instead of disposing of it, the same as HIDE_ON_CLOSE.
            rootPane.registerKeyboardAction({ isVisible = false }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        }.also { ventanaAi = it }
        v.isVisible = true
        v.toFront()
    }

    private fun mostrar(modulo: Modulo) {
        // Each module's component is added to the CardLayout once per id, until rehacerPantallas
        // clears construidos.
        if (modulo.id !in construidos) {
            areaCentral.add(modulo.componente(), modulo.id)
            construidos[modulo.id] = modulo
        }
        (areaCentral.layout as CardLayout).show(areaCentral, modulo.id)
        idVisible = modulo.id
        cabeceraTitulo.text = modulo.titulo
        cabeceraDescripcion.text = modulo.descripcion
        // En pantalla completa no hay cabecera y la barra va plegada.
        panelCabecera.isVisible = !modulo.pantallaAmplia
        // Al llegar a uno normal se despliega la barra, salvo que el técnico la haya dejado plegada.
        // Entrar a uno de pantalla completa la pliega.
        if (!modulo.pantallaAmplia && !laQuierePlegada()) desplegarBarra() else plegarBarra()
        franja.marcarActivo(modulo.id)
        Preferencias.guardarUltimoModulo(modulo.id)
        modulo.alMostrar()
        estado.refrescar()
    }

    /** Abre otro módulo por su identificador. */
    fun irA(id: String) {
        barraLateral.seleccionar(id)
    }

    /** Pliega la barra a su franja. Si la pliega el técnico a mano, queda recordado para cuando vuelva. */
    fun plegarBarra(porElTecnico: Boolean = false) {
        // The choice is recorded before the early return, so folding an already folded bar still
        // stores it.
        if (porElTecnico) recordarPlegada(true)
        if (plegada) return
        plegada = true
        division.leftComponent = franja
        // 60 is the strip width, and 228 the full bar width used at construction.
        division.dividerLocation = 60
        division.revalidate()
        division.repaint()
    }

    /** Despliega la barra completa. Si la despliega el técnico a mano, queda recordado para la próxima. */
    fun desplegarBarra(porElTecnico: Boolean = false) {
        // Same as in plegarBarra: the choice is stored even when the bar is already unfolded.
        if (porElTecnico) recordarPlegada(false)
        if (!plegada) return
        plegada = false
        division.leftComponent = barraLateral
        division.dividerLocation = BarraLateral.ANCHO
        division.revalidate()
        division.repaint()
    }

    /** ¿La dejó plegada el técnico la última vez? Si nunca la tocó, la barra va desplegada. */
    private fun laQuierePlegada(): Boolean =
        runCatching { Preferencias.texto(CLAVE_BARRA_PLEGADA) == "si" }.getOrDefault(false)

    /** Recuerda la elección del técnico para la próxima, salvo en módulos de pantalla completa. */
    private fun recordarPlegada(si: Boolean) {
        // Before any module is shown, idVisible is "" and this is null, so the choice is stored.
        val moduloActual = construidos[idVisible]
        val enPantallaEntera = moduloActual?.pantallaAmplia == true
        // A fold forced by a full-screen module must not become the saved preference.
        if (!enPantallaEntera) {
            runCatching { Preferencias.guardarTexto(CLAVE_BARRA_PLEGADA, if (si) "si" else "no") }
        }
    }

    internal fun barraPlegada(): Boolean = plegada

    /** Si no hay acceso, esconde la ventana y lo pide. Si sigue sin haberlo, el programa se cierra. */
    private fun siNoHayAccesoPedirlo() {
        if (!Acceso.hay() && !pidiendoAcceso) {
            // Plain flag: this runs on the event thread through invokeLater. It stops a second
            // account change from opening another dialog.
            pidiendoAcceso = true
            isVisible = false
            try {
                DialogoDeAcceso.pedir()
            } finally {
                // Reset even if the dialog throws, so later account changes can ask again.
                pidiendoAcceso = false
            }
            if (!Acceso.hay()) {
                dispose()
                PulsoDeInstalacion.salir()
                // Still no access after the dialog: the process ends here.
                exitProcess(0)
            }
            rehacerPorIdioma()
            isVisible = true
            toFront()
            estado.refrescar()
        }
    }

    /** Rehace las pantallas en el idioma actual. */
    private fun rehacerPorIdioma() {
        rehacerPantallas()
    }

    /**
     * Botones, pestañas y casillas los ponen los módulos al construirse. Se tiran todas las pantallas
     * y se vuelve a la que estaba a la vista.
     */
    private fun rehacerPantallas() {
        // Falls back to the first module when nothing has been shown yet.
        val volverA = idVisible.ifBlank { modulos.first().id }
        construidos.clear()
        areaCentral.removeAll()
        // Only the module brought back here is rebuilt now. The others are rebuilt by mostrar when
        // next visited, since construidos is empty.
        barraLateral.seleccionar(volverA)
        areaCentral.revalidate()
        areaCentral.repaint()
    }

    /** Avisa de que esta versión ya entró, con sus notas. */
    fun decirQueSeActualizo() {
        // The same version text as the window title.
        avisoDeActualizacion.yaSeActualizo("0.59.2", Actualizaciones.notasDeLaVersionQueCorre())
    }

    /** Avisa de cómo quedó el puente con Claude. */
    fun decirQueSeConectoClaude(r: ConexionConClaude.Resultado) = avisoDeClaude.mostrar(r)

    /**
     * El teléfono mandó datos: no se pisa nada solo, se le pregunta al técnico qué entra al programa.
     *
     * Lo que el técnico descartó se archiva ya, aquí. Lo que recibió, se recibe en segundo plano. Y cada
     * envío se recibe aparte, porque uno malo no tiene por qué tumbar a los demás.
     */
    fun decirQueHayEnviosDelTelefono(envios: List<RecepcionDelTelefono.Envio>) {
        if (envios.isEmpty()) return
        // Only one notice at a time. A call that finds one already open returns without showing
        // anything, and forgets its ids so a later look asks about them again. Ids that came
        // through mirarSiLlegoAlgoDelTelefono were already added to yaVistos before this call.
        if (!avisoDeEnviosAbierto.compareAndSet(false, true)) {
            yaVistos -= envios.map { it.id }.toSet()
            return
        }
        val decision = try {
            AvisoDeEnviosDelTelefono.preguntar(this, envios)
        } finally {
            // Reset in finally, so an exception from the dialog does not leave every later notice
            // blocked.
            avisoDeEnviosAbierto.set(false)
        }

        // Se cerró la ventana sin decidir: se descartan todos.
        if (decision == null) {
            // Closing without a decision discards every shipment. A failure on one does not stop
            // the rest.
            envios.forEach { runCatching { RecepcionDelTelefono.descartar(it) } }
            return
        }

        // Lo descartado se archiva ahora mismo.
        decision.descartar.forEach { runCatching { RecepcionDelTelefono.descartar(it) } }
        // Only when nothing is received are these ids remembered here for the session.
        if (decision.recibir.isEmpty()) {
            // Lo visto y descartado no se vuelve a preguntar en esta sesión.
            yaVistos += envios.map { it.id }
            return
        }
        Thread({
            val creados = ArrayList<String>()
            val fallos = ArrayList<String>()
            val mapas = ArrayList<String>()
            // Los proyectos a los que cayó lo recibido.
            val destinos = LinkedHashSet<String>()
            // Each shipment is received in its own runCatching. One failure adds a message to
            // fallos and the loop goes on.
            decision.recibir.forEach { e ->
                runCatching { RecepcionDelTelefono.recibir(e) }
                    .onSuccess {
                        creados += it.creados
                        fallos += it.fallos
                        mapas += it.mapas
                        // destinos is a LinkedHashSet, so a project reached by several shipments
                        // counts once.
                        it.proyectoId?.let(destinos::add)
                    }
                    .onFailure { fallos += (it.message ?: Idiomas.t("No se pudo recibir el envío.")) }
            }
            // Results are shown back on the event thread, since Swing components are touched.
            SwingUtilities.invokeLater {
                // El último mapa recibido se abre en CartoStudio.
                val carto = modulos.filterIsInstance<ModuloCartoStudio>().firstOrNull()
                // Only the last map is opened. Nothing is opened if the catalog has no
                // ModuloCartoStudio.
                mapas.lastOrNull()?.let { r -> carto?.abrirAlMostrar(r) }
                // Dónde quedó lo recibido, si está en otro proyecto.
                val dondeQuedo = if (creados.isEmpty()) "" else abrirElProyectoDeLoRecibido(destinos)
                // Las pantallas se rehacen para que lo recibido aparezca.
                recargarInventariosRecibidos()
                // Runs after the screens are rebuilt, so the map opens in the new CartoStudio
                // screen.
                if (mapas.isNotEmpty() && carto != null) irA(carto.id)
                // Repeated failure messages are shown once.
                val loQueFalto = if (fallos.isEmpty()) ""
                    else "\n\n" + Idiomas.t("Esto NO entró:") + "\n" + fallos.distinct().joinToString("\n", transform = { "• $it" })
                JOptionPane.showMessageDialog(
                    this,
                    if (creados.isEmpty()) Idiomas.t("No entró nada. Vuelve a intentarlo con conexión.") + loQueFalto
                    else Idiomas.t("Ya están en el programa. Ábrelos y pulsa Calcular:") + "\n\n" +
                        creados.joinToString("\n", transform = { "• $it" }) + dondeQuedo + loQueFalto,
                    Idiomas.t("Datos del teléfono"),
                    if (creados.isNotEmpty() && fallos.isEmpty()) JOptionPane.INFORMATION_MESSAGE else JOptionPane.WARNING_MESSAGE
                )
            }
        }, "recepcion-telefono").apply { isDaemon = true }.start()
    }

    /**
     * Mira el buzón de lo recibido y avisa de lo que haya sin preguntar todavía. Se llama al abrir, al
     * volver el foco a la ventana y cuando el reloj ve que toca mirar el buzón entero.
     */
    private fun mirarSiLlegoAlgoDelTelefono() {
        // Stamped before the thread starts. A focus gain within ESPERA_DEL_PULSO_AL_SALIR_MS (5
        // 000 ms) of this call skips another look.
        ultimaMirada = System.currentTimeMillis()
        Thread({
            // Sin red seguimos: esto no puede tumbar la ventana.
            val bandeja = runCatching { RecepcionDelTelefono.pendientes() }.getOrNull() ?: return@Thread
            val nuevos = bandeja.esperan.filter { it.id !in yaVistos }
            if (nuevos.isEmpty()) return@Thread
            // Se marcan como vistos antes de preguntar, para no avisar dos veces.
            yaVistos += nuevos.map { it.id }
            SwingUtilities.invokeLater { decirQueHayEnviosDelTelefono(nuevos) }
        }, "telefono-vigilante").apply { isDaemon = true }.start()
    }

    /**
     * Cada tanto mira la punta del buzón, y solo cuando toca se mira el buzón entero. También se mira
     * al volver el foco a la ventana.
     */
    private fun vigilarLoQueLlegaDelTelefono() {
        Thread({
            var puntaDeAntes: String? = null   // la última punta conocida
            var ultimoBuzonEntero = System.currentTimeMillis()
            while (true) {
                try {
                    // The wait depends on whether the window is visible and not minimised.
                    Thread.sleep(EscuchaDelTelefono.espera(laVentanaSeVe()))
                } catch (_: InterruptedException) {
                    return@Thread
                }
                // Cerrada la ventana, el hilo termina.
                if (!isDisplayable) return@Thread

                val ahora = System.currentTimeMillis()
                val punta = RecepcionDelTelefono.punta()
                val toca = EscuchaDelTelefono.tocaElBuzonEntero(
                    puntaActual = punta,
                    puntaDeAntes = puntaDeAntes,
                    msDesdeElUltimoBuzonEntero = ahora - ultimoBuzonEntero,
                )
                // Solo se recuerda una punta conocida.
                if (punta != null) puntaDeAntes = punta
                if (toca) {
                    // The timer resets only when the whole mailbox is checked, not on every tip
                    // read.
                    ultimoBuzonEntero = ahora
                    mirarSiLlegoAlgoDelTelefono()   // aquí el buzón entero
                }
            }
        }, "telefono-reloj").apply { isDaemon = true }.start()

        // Al volver el foco a la ventana se mira, salvo si se acaba de mirar.
        addWindowFocusListener(object : WindowAdapter() {
            override fun windowGainedFocus(e: WindowEvent?) {
                // Reuses the 5 000 ms pulse wait as the minimum gap between looks.
                if (System.currentTimeMillis() - ultimaMirada < ESPERA_DEL_PULSO_AL_SALIR_MS) return
                mirarSiLlegoAlgoDelTelefono()
            }
        })
    }

    /** Visible y no minimizada. */
    private fun laVentanaSeVe(): Boolean =
        isDisplayable && (extendedState and java.awt.Frame.ICONIFIED) == 0

    /** Mira el buzón ahora y deja vigilando lo que llegue después. */
    fun empezarAVigilarElTelefono() {
        mirarSiLlegoAlgoDelTelefono()   // lo que ya estaba esperando cuando el programa abrió
        // Call once: each call starts another watcher thread and adds another focus listener.
        vigilarLoQueLlegaDelTelefono()  // y desde aquí sola, sin volver a llamarla
    }

    /** Rehace las pantallas para que lo recibido aparezca en sus inventarios. */
    private fun recargarInventariosRecibidos() {
        // Errors while rebuilding are ignored so that the received-data message still appears.
        runCatching { rehacerPantallas() }
    }

    /**
     * Cierra el programa y lo vuelve a abrir ya con la versión nueva. Si el instalador no llegó a
     * arrancar, lo dice y el programa sigue abierto.
     */
    internal fun reiniciarActualizado() {
        val estado = Actualizaciones.estado
        // Does nothing unless an update is ready.
        if (estado !is Actualizaciones.Estado.Lista) return
        // If the installer did not start, the window stays open after the message.
        if (!Actualizaciones.aplicar(estado.carpeta)) {
            JOptionPane.showMessageDialog(
                this,
                Idiomas.t("No se pudo arrancar la actualización. Descarga el programa otra vez desde la página oficial."),
                Idiomas.t("Actualización"), JOptionPane.WARNING_MESSAGE,
            )
            return
        }
        // dispose() runs before exit; the exit pulse is sent here, since windowClosed would not
        // run before the process ends.
        dispose()
        PulsoDeInstalacion.salir()
        exitProcess(0)
    }

    // === Consultas sobre la ventana ================================================================

    /** El identificador del módulo que está a la vista ahora. */
    fun moduloActual(): String = idVisible

    /** El título de la cabecera. */
    fun tituloActual(): String = cabeceraTitulo.text.orEmpty()

    /** Los identificadores de todos los módulos. */
    fun idsDeModulos(): List<String> = modulos.map { it.id }

    /** El título y la descripción del módulo. null si no existe. */
    fun descripcionDe(id: String): String? =
        modulos.firstOrNull { it.id == id }?.let { it.titulo + " - " + it.descripcion }

    /** La zona donde se muestran los módulos. */
    fun areaDeTrabajo(): JComponent = areaCentral

    companion object {
        /** Con qué configuración quedó la barra la última vez: así vuelve igual al abrir. */
        private const val CLAVE_BARRA_PLEGADA = "barra.lateral.plegada"

        /** Cuánto se espera al primer latido del pulso antes de salir sin acceso. */
        const val ESPERA_DEL_PULSO_AL_SALIR_MS = 5_000L

        /**
         * Si lo recibido cayó en otro proyecto, lo abre y devuelve el texto que lo dice. Si cayó en
         * varios, los deja abiertos todos.
         */
        internal fun abrirElProyectoDeLoRecibido(destinos: Set<String>): String {
            // Cases: no destination, or no active project, gives "" and opens nothing. Two or more
            // destinations, for example {"a","b"}, call activar(null). A single destination that
            // is already open gives "".
            if (destinos.isEmpty()) return ""
            val proyectos = Proyectos
            val abierto = runCatching { proyectos.activo() }.getOrNull() ?: return ""
            if (destinos.size > 1) {
                proyectos.activar(null)
                return "\n\n" + Idiomas.t("Lo recibido está en varios proyectos: quedan abiertos todos.")
            }
            val destino = destinos.single()
            if (abierto.id == destino) return ""
            proyectos.activar(destino)
            // If the name cannot be found, the project stays switched but no text is returned.
            val nombre = runCatching { proyectos.todos().firstOrNull { it.id == destino }?.nombre }.getOrNull()
                ?: return ""
            return "\n\n" + Idiomas.conValores("Lo recibido está en el proyecto «%s», que queda abierto.", nombre)
        }

        /** Todos los módulos, en el orden de la barra. */
        fun catalogoDeModulos(estado: BarraEstado = BarraEstado(), alIrA: (String) -> Unit = {}): List<Modulo> =
            listOf(
                ModuloInicio { alIrA(it) },
                ModuloParcelas(estado),
                ModuloCuadradas(estado),
                ModuloCirculares(estado),
                ModuloCenso(estado),
                ModuloCartoStudio(estado),
                ModuloAhusamiento(estado),
                ModuloProductos(estado),
                ModuloCarbono(estado),
                ModuloCrecimiento(estado),
                ModuloEstadistica(estado),
                ModuloAuditoria(estado),
                ModuloExplorador(estado),
                ModuloEspecies(),
                ModuloHerramientas(),
                ModuloConsola(),
                ModuloAjustes(),
                ModuloAcercaDe(),
            )

        /**
         * Arranca el pulso de instalación y pasa la puerta de acceso: si no hay acceso se pregunta al
         * servidor y, si sigue sin haberlo, se enseña la puerta. Sin acceso, se espera al primer latido
         * antes de salir.
         *
         * Las colaboraciones van por parámetro para poder probar la lógica del reintento.
         *
         * @return si la puerta se pasó: false significa que el llamador corta ahí.
         */
        internal fun pasarLaPuerta(
            pulso: PulsoDeInstalacion.Latido,
            hayAcceso: () -> Boolean,
            preguntarAlServidor: () -> Unit,
            ensenarLaPuerta: () -> Unit,
            esperaMs: Long = ESPERA_DEL_PULSO_AL_SALIR_MS,
        ): Boolean {
            // The pulse starts first so that esperarElPrimero has a beat to wait for.
            pulso.empezar()
            // Reintento: se le pregunta al servidor.
            if (!hayAcceso()) runCatching { preguntarAlServidor() }
            // Si sigue sin acceso, se enseña la puerta.
            if (!hayAcceso()) runCatching { ensenarLaPuerta() }
            if (hayAcceso()) return true
            // Sin acceso: se espera al primer latido antes de salir.
            pulso.esperarElPrimero(esperaMs)
            return false
        }

        /** Arranca el programa y abre la ventana principal. */
        fun abrir() {
            // Lo primero: limpiar actualizaciones viejas y, si hay una lista que se instala sola,
            // aplicarla y salir.
            runCatching {
                Actualizaciones.limpiarViejas()
                val lista = Actualizaciones.preparadaPendiente()
                // An update that can install itself is applied before the theme or any window. The
                // process exits only if it started.
                if (lista != null && Actualizaciones.sePuedeInstalarSolo() &&
                    Actualizaciones.aplicar(lista.second)) exitProcess(0)
            }
            Tema.instalar()

            // El catálogo de especies se carga en segundo plano.
            Thread({ runCatching { Anfitrion.cargarCatalogoDeEspecies() } }, "catalogo").apply { isDaemon = true }.start()
            // El puente con la conexión guardada en Preferencias.
            runCatching { Servidor.alArrancarElPrograma(Preferencias.conexionClaude()) }
            // Y se cierra al cerrar el programa.
            Runtime.getRuntime().addShutdownHook(Thread({ runCatching { Servidor.cerrar() } }, "puente-cierre"))
            // La puerta de acceso, antes de abrir nada.
            val hayAcceso = pasarLaPuerta(
                PulsoDeInstalacion.latido,
                hayAcceso = Acceso::hay,
                preguntarAlServidor = { Acceso.preguntarAlServidor() },
                ensenarLaPuerta = { DialogoDeAcceso.pedir() },
            )
            // Sin acceso no se abre el programa.
            if (!hayAcceso) exitProcess(0)
            // La cuenta, en segundo plano.
            Thread({ runCatching { Cuenta.comprobarUnaVez() } }, "cuenta").apply { isDaemon = true }.start()
            // Las actualizaciones, en segundo plano: consulta, y baja la nueva si la encuentra.
            Thread({ runCatching { Actualizaciones.comprobarYDescargar() } }, "actualizacion").apply { isDaemon = true }.start()
            // ¿Se actualizó recién? Se mira antes de apuntar la versión vista.
            val recienActualizado = Actualizaciones.seAcabaDeActualizar(Actualizaciones.versionAnteriorVista())
            runCatching { Actualizaciones.apuntarVersionVista() }

            SwingUtilities.invokeLater {
                // The frame is built on the event thread.
                val ventana = VentanaPrincipal().apply { isVisible = true }
                if (recienActualizado) ventana.decirQueSeActualizo()
                // La señal en otro hilo: la ventana no espera a la red.
                Thread({ runCatching { RecepcionDelTelefono.anunciarEsteEquipo() } }, "telefono-señal")
                    .apply { isDaemon = true }.start()
                // Y a mirar lo que ya esté esperando y lo que llegue después.
                ventana.empezarAVigilarElTelefono()
                // La conexión con Claude, en otro hilo; el resultado se avisa en la ventana.
                Thread({
                    // A failed or null connection result shows no notice.
                    runCatching { ConexionConClaude.alArrancar() }.getOrNull()?.let { resultado ->
                        SwingUtilities.invokeLater { ventana.decirQueSeConectoClaude(resultado) }
                    }
                }, "claude-al-arrancar").apply { isDaemon = true }.start()
            }
        }
    }
}
