/*
 * Builds and runs the Swing workspace where a map sheet is composed from library layers, and keeps
 * every panel, floating bar and menu in step with one shared Estudio. componente builds the whole
 * component tree once: the canvas with rulers, the three centre cards, the side drawers and rails,
 * the floating bars and the footer. It also registers listeners on estudio, the canvas, the map
 * view and Proyectos, which repaint bars, switch cards and refresh labels whenever the
 * composition, selection, tool or project changes. Almost every field is lateinit and assigned
 * inside componente, so the other methods expect componente to have run first; raiz being non-null
 * marks that. Map-changing actions build a new Composicion or Elemento and hand it to
 * estudio.cambiar, cambiarElemento or abrir, and estudio's change events drive the refreshes.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.Estadisticas
import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.composicion.Plantillas
import com.belleno.escritorio.cartostudio.composicion.RevisionDelMapa
import com.belleno.escritorio.cartostudio.composicion.Sugerencia
import com.belleno.escritorio.cartostudio.composicion.Sugerencias
import com.belleno.escritorio.cartostudio.composicion.TipoDeTexto
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.cartostudio.preparacion.AutomatizacionDelProyecto
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.MapaBase
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Interruptor
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.panelQueEnvuelve
import com.belleno.escritorio.ui.separadorVertical
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutionException
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSlider
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.math.roundToInt

/** El módulo de CartoStudio: arma el mapa a partir de las capas de la biblioteca. */
class ModuloCartoStudio(private val estado: BarraEstado = BarraEstado()) : Modulo {


    override val id = "cartostudio"
    override val titulo = "BelleNo CartoStudio"
    override val descripcion =
        "Composición y diseño cartográfico profesional: tus capas del teléfono convertidas " +
            "en mapas listos para imprimir, en PDF georreferenciado o en imagen."
    override val grupo = Modulo.Grupo.PROYECTO
    /**
     * Set only at the end of componente; null means the tree has not been built yet, which
     * abrirAlMostrar and alMostrar both test before doing anything.
     */
    internal var raiz: JComponent? = null

    /** El estudio abierto: la composición en curso y la herramienta. */
    val estudio = Estudio()
    /** Mapa pedido antes de que el componente exista; lo consume [componente]. */
    private var mapaPorAbrir: String? = null

    /** Guarda el mapa por abrir y, si la vista ya está creada, lo abre en el estudio. */
    fun abrirAlMostrar(id: String) {
        // The id is stored even when the view already exists, but componente reads it only on its
        // first build, so afterwards the direct open below is what counts.
        mapaPorAbrir = id
        // With the view built the map opens at once; an id that Mapas.abrir cannot resolve (null)
        // leaves the currently open composition untouched.
        raiz?.let { Mapas.abrir(id)?.let { c -> estudio.abrir(c) } }
    }
    /**
     * Assigned in componente like the other lateinit fields below, so any method reaching them
     * must run after the first componente call.
     */
    private lateinit var lienzo: Lienzo
    private val barraInferior = Etiqueta(" ")
    private val guardado = Etiqueta(" ")
    /**
     * Holds three cards named "hoja", "bienvenida" and "vistaMapa"; mostrarLoQueToca chooses among
     * them by those exact strings.
     */
    private val centro = JPanel(CardLayout())

    internal lateinit var biblioteca: PanelBiblioteca
        private set
    private lateinit var panelCapas: PanelDeCapas
    private lateinit var propiedades: PanelDePropiedades
    private lateinit var espacio: EspacioDeTrabajo
    private lateinit var cajonCapas: Cajon
    private lateinit var cajonBiblioteca: Cajon
    private lateinit var cajonPropiedades: Cajon
    private lateinit var cajonAutomatizar: Cajon
    private lateinit var panelAutomatizar: PanelDeAutomatizacion
    private lateinit var ventanaAutomatizar: VentanaDeAutomatizacion
    private lateinit var rielIzquierdo: Riel
    private lateinit var rielDerecho: Riel

    /** Zoom de la hoja: botón con el porcentaje y deslizador. */
    private val zoomTexto = Boton("100 %", "Zoom de la hoja: elige un tamaño o ajusta a la hoja")
    /**
     * Integer positions 0..1000 map logarithmically to 5 %–2400 % through porcentajeDe, so the
     * starting value 500 is about 110 %, not 100 %.
     */
    private val zoomDeslizador = JSlider(0, 1000, 500)
    /** Mientras vale true, mover el deslizador no cambia el zoom del lienzo. */
    private var moviendoDeslizador = false
    /**
     * An anonymous plain panel that only carries the move-map hint label; its visibility follows
     * whether the tool is MOVER_MAPA.
     */
    private val pistaModoMapa = object : JPanel() {}
    private var barraZoom: JComponent? = null
    /** Barra de selección, flotando sobre el lienzo. */
    private val barraSeleccion = Flotante()
    /** Vista de mapa, alternativa a la hoja. */
    internal lateinit var vistaMapa: VistaDeMapa
    private var barraVista: JComponent? = null
    /**
     * Flipped only by verVistaDeMapa; mostrarLoQueToca, refrescarBarraDeSeleccion and
     * refrescarBarraDeElegidos all read it to decide what is visible.
     */
    private var enVistaDeMapa = false
    /** Botones ENGANCHADOS del cambio de vista. */
    private val botonHoja = Interruptor("Hoja", true)
    private val botonVistaMapa = Interruptor("Vista de mapa", false)
    /** Clave de la selección para la que se armó la barra de selección. */
    private var barraDe: String? = null
    /** Paleta flotante de la vista de mapa. */
    private val paletaVista = Flotante()
    /** Barra flotante de los elementos elegidos. */
    private val barraElegidos = Flotante()
    /**
     * Text filled by refrescarBarraDeElegidos with the count, area and length of what is picked in
     * the map view.
     */
    private val rotuloElegidos = JLabel().apply {
        font = Tema.fuente(12f, true)
        foreground = Tema.TINTA
    }

    override val pantallaAmplia: Boolean
        get() = true

    /** Muestra el texto en la barra inferior y en la barra de estado; un fallo de esta última se ignora. */
    internal fun informar(t: String) {
        // The bottom label is written first, so the message still shows when the status bar call
        // throws and runCatching swallows it.
        barraInferior.text = t
        runCatching { estado.informar(t) }
    }

    /**
     * Builds the module's whole UI on the first call and returns the same root on every later
     * call.
     */
    override fun componente(): JComponent {
        // Because of this early return, the listeners registered further down are attached only
        // once per module instance.
        raiz?.let { return it }

        // The canvas writes its own status text straight into the bottom label, without passing
        // through informar or the status bar.
        lienzo = Lienzo(estudio) { texto -> barraInferior.text = texto }
        // Finishing a box with an insertion tool lands in crearElemento, which turns the current
        // Herramienta into a new element on the sheet.
        lienzo.alCrear = { h, caja -> crearElemento(h, caja) }
        lienzo.alDobleClic = { e -> dobleClic(e) }
        lienzo.menuContextual = { ev -> menuDelLienzo(ev) }
        // Each panel shares the same estudio and receives an action object that calls back into
        // this module for things it cannot do alone.
        panelCapas = PanelDeCapas(estudio, AccionesCapa(this))
        biblioteca = PanelBiblioteca(estudio, AccionesBiblioteca(this))
        propiedades = PanelDePropiedades(estudio, object : PanelDePropiedades.Acciones {
            // The adapter forwards image picking, messages and in-place text editing to this
            // module; editarEnLaHoja reaches lienzo, which exists by now.
            override fun elegirImagen(actual: String): String? = this@ModuloCartoStudio.elegirImagen(actual)
            override fun informar(texto: String) = this@ModuloCartoStudio.informar(texto)
            override fun editarEnLaHoja(id: String) { lienzo.editarTextoEnSitio(id) }
        })
        panelAutomatizar = PanelDeAutomatizacion(object : PanelDeAutomatizacion.Acciones {
            override fun proyectoId(): String? = Proyectos.activo()?.id
            // Evaluated on each call, so it reports whichever composition is open at that moment,
            // not the one open at construction.
            override fun mapaAbierto(): String? = estudio.composicion.id
            // A finished automation result is merged into the open map through ponerEnElMapa.
            override fun alAplicar(h: AutomatizacionDelProyecto.Hecho) = ponerEnElMapa(h)
            override fun informar(texto: String) = this@ModuloCartoStudio.informar(texto)
        })

        // La hoja con sus reglas
        val hoja = JPanel(BorderLayout())
        // Both rulers read their scale and offset from lienzo, so they follow its zoom and scroll.
        val reglaH = Regla(lienzo, horizontal = true)
        val reglaV = Regla(lienzo, horizontal = false)
        // The 20×20 blank at the left of the top strip keeps the horizontal ruler from sitting
        // above the vertical ruler.
        val esquina = JPanel(BorderLayout()).apply {
            add(Box.createRigidArea(Dimension(20, 20)), BorderLayout.WEST)
            add(reglaH, BorderLayout.CENTER)
        }
        hoja.add(esquina, BorderLayout.NORTH)
        hoja.add(reglaV, BorderLayout.WEST)
        hoja.add(lienzo, BorderLayout.CENTER)
        // These card names must match the strings used in mostrarLoQueToca, or CardLayout.show
        // silently shows nothing new.
        centro.add(hoja, "hoja")
        centro.add(bienvenida(), "bienvenida")
        vistaMapa = VistaDeMapa(estudio) { informar(it) }
        centro.add(vistaMapa, "vistaMapa")

        // Los cajones: Capas y Biblioteca a la izquierda; Propiedades y Automatizar a la derecha.
        cajonCapas = Cajon("capas", "Capas del mapa", "capas",
            panelCapas, Cajon.Lado.IZQUIERDA, anchoInicial = 300)
        // Drawer widths are only starting sizes; the Cajon objects keep their own state such as
        // fijado and abierto.
        cajonBiblioteca = Cajon("biblioteca", "Biblioteca", "archivo",
            biblioteca, Cajon.Lado.IZQUIERDA, anchoInicial = 460)
        cajonPropiedades = Cajon("propiedades", "Propiedades", "datos",
            propiedades, Cajon.Lado.DERECHA, anchoInicial = 340)
        // Automatizar: el cajón lleva un panel vacío; el panel de automatizar va en su ventana.
        cajonAutomatizar = Cajon("automatizar", "Automatizar", "magia",
            JPanel(), Cajon.Lado.DERECHA, anchoInicial = 440)
        // La versión sobre el lienzo (el asistente), cosida al cajón.
        ventanaAutomatizar = VentanaDeAutomatizacion(panelAutomatizar) { visible ->
            cajonAutomatizar.abierto = visible
            // The window callback can fire before rielDerecho is assigned a few lines below, so
            // the check avoids touching an uninitialised lateinit field.
            if (this::rielDerecho.isInitialized) rielDerecho.refrescar()
        }

        // Only three drawers join the workspace; the automation drawer stays outside and is opened
        // through its own window by abrirAutomatizar.
        espacio = EspacioDeTrabajo(centro)
        for (c in listOf(cajonCapas, cajonBiblioteca, cajonPropiedades)) espacio.agregar(c)
        // El riel lleva un botón por cajón: un clic lo abre o lo cierra.
        rielIzquierdo = Riel(listOf(cajonCapas, cajonBiblioteca)) { espacio.alternar(it) }
        // «Automatizar» va por su cuenta: no se alterna en el espacio de trabajo.
        rielDerecho = Riel(listOf(cajonAutomatizar, cajonPropiedades)) { c ->
            if (c === cajonAutomatizar) abrirAutomatizar() else espacio.alternar(c)
        }
        // Al cambiar los cajones se refrescan los rieles y se redibuja el lienzo.
        espacio.alCambiarCajones = {
            rielIzquierdo.refrescar(); rielDerecho.refrescar()
            SwingUtilities.invokeLater { lienzo.pedirDibujo() }
        }

        // Lo que se fijó con el pasador entra ya desplegado.
        (listOf(cajonCapas, cajonBiblioteca, cajonPropiedades)
            .firstOrNull { it.fijado && it.lado == Cajon.Lado.IZQUIERDA })?.let { espacio.abrir(it) }
        // Right side: only Propiedades can start open here, since the automation drawer is never
        // opened through espacio.
        if (cajonPropiedades.fijado) espacio.abrir(cajonPropiedades)

        // La barra de escala flota sobre el lienzo, abajo a la izquierda.
        val zoom = barraDeZoom()
        barraZoom = zoom
        espacio.flotante(zoom) { c, area ->
            val d = c.preferredSize
            // Bottom-left anchoring: with an area at (0,0) of 800×600 and a 300×40 bar, the bar
            // lands at (14, 547).
            Rectangle(area.x + 14, area.y + area.height - d.height - 13, d.width, d.height)
        }

        // Mientras dure el modo MOVER_MAPA, una pista arriba a la izquierda lo recuerda.
        pistaModoMapa.add(Etiqueta("Moviendo el mapa: arrastra para desplazarlo y usa la rueda para cambiar la escala. Esc para terminar.").apply {
            font = Tema.fuente(12f, true)
        })
        // Starts hidden; the HERRAMIENTA listener further down shows it when the tool becomes
        // MOVER_MAPA.
        pistaModoMapa.isVisible = false
        espacio.flotante(pistaModoMapa) { c, area ->
            val d = c.preferredSize
            // Fixed at 12 px from the left and 10 px from the top of the workspace area, at the
            // hint's preferred size.
            Rectangle(area.x + 12, area.y + 10, d.width, d.height)
        }

        // La barra propia de la vista de mapa; empieza oculta.
        val bv = barraDeVistaDeMapa()
        barraVista = bv
        // Hidden on the sheet; mostrarLoQueToca shows it only while enVistaDeMapa is true.
        bv.isVisible = false
        espacio.flotante(bv) { c, area ->
            val d = c.preferredSize
            // Centred horizontally: an 800 px wide area and a 400 px bar give x = 200, with the
            // bar 14 px above the bottom edge.
            Rectangle(area.x + (area.width - d.width) / 2, area.y + area.height - d.height - 14, d.width, d.height)
        }

        // La paleta de la vista, oculta hasta que se pida.
        paletaVista.isVisible = false
        // Same rule as the elected-items bar below: centred, 6 px above the bottom, shown by
        // mostrarLoQueToca only in map view.
        espacio.flotante(paletaVista) { c, area ->
            val d = c.preferredSize
            Rectangle(area.x + (area.width - d.width) / 2, area.y + area.height - d.height - 6, d.width, d.height)
        }

        // La bandeja de elegidos, también oculta al empezar.
        armarBarraDeElegidos()
        // Hidden until refrescarBarraDeElegidos finds something picked while in map view.
        barraElegidos.isVisible = false
        espacio.flotante(barraElegidos) { c, area ->
            val d = c.preferredSize
            // Centred at the bottom of the area, at its preferred size, which changes as the label
            // text grows or shrinks.
            Rectangle(area.x + (area.width - d.width) / 2, area.y + area.height - d.height - 6, d.width, d.height)
        }

        // La barra de edición sobre el lienzo; dondeVaLaBarraDeSeleccion decide su sitio.
        armarBarraDeSeleccion()
        // The position is recomputed on every layout from the current selection, so doLayout on
        // espacio moves the bar along with the selection.
        espacio.flotante(barraSeleccion) { c, caja -> dondeVaLaBarraDeSeleccion(c, caja) }
        // Cada cambio de vista del lienzo refresca la barra.
        lienzo.alCambiarLaVista { refrescarBarraDeSeleccion() }
        // Any of these four change kinds may alter which element is selected or what type it is,
        // so the selection bar is rebuilt and re-evaluated.
        estudio.alCambiar { cambio ->
            if (cambio == Estudio.Cambio.SELECCION || cambio == Estudio.Cambio.COMPOSICION ||
                cambio == Estudio.Cambio.HERRAMIENTA || cambio == Estudio.Cambio.ABIERTA) {
                // Deferred to the next event-loop turn so the rebuild reads the studio after the
                // current change has finished propagating.
                SwingUtilities.invokeLater {
                    // Rebuilding is cheap when nothing changed, because armarBarraDeSeleccion
                    // returns early for the same selection key.
                    armarBarraDeSeleccion()
                    refrescarBarraDeSeleccion()
                }
            }
        }

        // Una pulsación sobre el lienzo cierra los flotantes abiertos.
        lienzo.alPulsar = { espacio.cerrarLosQueFlotan() }

        // El modo mapa muestra la pista.
        estudio.alCambiar { cambio ->
            if (cambio == Estudio.Cambio.HERRAMIENTA) {
                // The hint is tied to exactly one tool; every other tool hides it.
                pistaModoMapa.isVisible = estudio.herramienta == Herramienta.MOVER_MAPA
                // A new layout pass places or removes the hint immediately instead of waiting for
                // the next resize.
                espacio.doLayout()
            }
        }

        // La barra inferior: el estado del lienzo y, a la derecha, los controles del pie.
        barraInferior.font = Tema.fuente(11.5f)
        barraInferior.foreground = Tema.TINTA_SUAVE
        guardado.font = Tema.fuente(11.5f)
        guardado.foreground = Tema.TINTA_SUAVE
        // The footer puts status text in the centre and the snapping toggles plus the saved-time
        // label on the right.
        val pie = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(4, 12, 4, 12))
            add(barraInferior, BorderLayout.CENTER)
            add(controlesDelPie(), BorderLayout.EAST)
        }

        // --- Conjuntando la ventana ---
        val mesa = JPanel(BorderLayout()).apply {
            add(rielIzquierdo, BorderLayout.WEST)
            add(espacio, BorderLayout.CENTER)
            add(rielDerecho, BorderLayout.EAST)
        }
        val contenedor = JPanel(BorderLayout()).apply {
            background = Tema.FONDO
            // The main toolbar goes on top; the rails flank the workspace in the middle row built
            // just above.
            add(barraDeHerramientas(), BorderLayout.NORTH)
            add(mesa, BorderLayout.CENTER)
            add(pie, BorderLayout.SOUTH)
        }
        // Every callback that uses raiz!! can only fire after this assignment, since its buttons
        // and menus become usable only once this tree is shown.
        raiz = contenedor

        // Lo que se suelta sobre la ventana, el lienzo o la tabla de la biblioteca lo recibe el mismo manejador.
        val soltar = SoltarArchivos(contenedor, this)
        // One transfer handler serves the whole window, the canvas and the library table, so a
        // drop behaves the same wherever it lands.
        for (c in listOf<JComponent>(contenedor, lienzo, biblioteca.tabla)) c.transferHandler = soltar

        estudio.alCambiar { cambio ->
            if (cambio == Estudio.Cambio.COMPOSICION || cambio == Estudio.Cambio.ABIERTA) {
                // Composition and open-map changes can turn an empty sheet into a filled one or
                // the reverse, which changes the card to show.
                mostrarLoQueToca()
            }
            // El aviso de guardado muestra la hora del último guardado.
            if (cambio == Estudio.Cambio.VISTA || cambio == Estudio.Cambio.COMPOSICION) {
                // Zero means the map has not been saved yet, so the label is blanked instead of
                // showing a time near the epoch.
                if (estudio.guardadoMs > 0L) {
                    // Only the time of day is shown: a save at 14:05:09 reads "Guardado a las
                    // 14:05:09".
                    val hora = SimpleDateFormat("HH:mm:ss").format(Date(estudio.guardadoMs))
                    guardado.conValores("Guardado a las %s", hora)
                } else guardado.text = " "
            }
        }

        // Si alguien pidió un mapa por id antes de que esto existiera, ése gana.
        val alPedido = mapaPorAbrir?.let { Mapas.abrir(it) }
        // A map requested before the build wins; otherwise the project's first visible map opens,
        // and with neither estudio keeps its current composition.
        val abrir = alPedido ?: mapasDelProyecto().firstOrNull()
        if (abrir != null) estudio.abrir(abrir)
        // Cleared after use; from now on abrirAlMostrar opens maps directly because raiz will be
        // set.
        mapaPorAbrir = null

        // Cada cambio de vista del lienzo refresca la barra de escala.
        lienzo.alCambiarLaVista { refrescarZoom() }

        // Al cambiar de proyecto se refrescan la biblioteca, el panel de automatizar y el mapa.
        Proyectos.alCambiar {
            // Deferred to the event thread, since the project change may be reported from
            // elsewhere and these refreshes touch Swing components.
            SwingUtilities.invokeLater {
                biblioteca.refrescar()
                panelAutomatizar.alCambiarDeProyecto()
                // Si el mapa abierto tiene elementos y no se ve en el proyecto, se abre
                // el primer mapa del proyecto o, si no hay, uno nuevo sin título.
                val actual = estudio.composicion
                // An empty map is left open across a project switch; only a map with content that
                // the new project does not show is replaced.
                if (actual.elementos.isNotEmpty() &&
                    !Proyectos.seVe(Proyectos.ref("mapa", actual.id))) {
                    // With no visible map in the new project, a fresh untitled Composicion is
                    // opened so the studio never stays on a hidden map.
                    val siguiente = mapasDelProyecto().firstOrNull()
                        ?: Composicion(nombre = Idiomas.t("Mapa sin título"))
                    estudio.abrir(siguiente)
                }
            }
        }
        // Called once here because, when nothing was opened above, no ABIERTA event has chosen the
        // initial card.
        mostrarLoQueToca()

        return contenedor
    }

    /**
     * Called each time the module is shown; it only refreshes the library, since the rest updates
     * through listeners.
     */
    override fun alMostrar() {
        // Sin la raíz armada no hay biblioteca que refrescar.
        if (raiz == null) return
        // The library may have changed while the module was hidden, for example by imports from
        // elsewhere, so it is reloaded on each show.
        biblioteca.refrescar()
    }

    /**
     * Arma sobre la selección la barra de acciones, solo si cambió lo elegido:
     * **Propiedades** abre todo el cuadro (fondo, borde, letra, estilo); para un texto,
     * **Editar texto** lo escribe en su sitio (doble clic); para un marco de mapa,
     * **Mover el mapa**; para lo que no es línea, **Estilo del cuadro** y **Fondo**;
     * y al final duplicar, ordenar y borrar.
     */
    private fun armarBarraDeSeleccion() {
        // Ordered list of selected elements; its ids form the key that decides whether the buttons
        // need rebuilding.
        val sel = estudio.elementosSeleccionados
        val clave = sel.joinToString { it.id }
        // The key is the comma-joined ids, so the same elements picked again do not rebuild;
        // barraDe starts null, so the first call always builds.
        if (clave == barraDe) return
        barraDe = clave
        barraSeleccion.removeAll()
        // Type-specific buttons appear only for exactly one selected element; a multiple selection
        // gets only Propiedades and the shared actions.
        val e = sel.singleOrNull()
        armarBoton(
            "Propiedades", "datos",
            "Todas las opciones de lo elegido: fondo, borde, letra, estilo",
        ) { espacio.abrir(cajonPropiedades) }
        // Text elements get in-place editing, the same path the canvas double click takes in
        // dobleClic.
        if (e is Elemento.Texto) {
            armarBoton("Editar texto", "texto", "Escribir en el texto, en su sitio de la hoja (o doble clic)") {
                lienzo.editarTextoEnSitio(e.id)
            }
        }
        // Map frames get a button that switches to the MOVER_MAPA tool, which also makes the
        // move-map hint appear.
        if (e is Elemento.MarcoDeMapa) {
            // Mover el mapa es una herramienta: arrastrar dentro del marco.
            armarBoton("Mover el mapa", "mover", "Arrastrar el mapa dentro de su marco; la rueda cambia la escala") {
                estudio.herramienta = Herramienta.MOVER_MAPA
            }
        }
        // Lines get no box style or fill buttons, matching the canvas context menu, which skips
        // them too.
        if (e != null && e !is Elemento.Linea) {
            // The style popup is shown at (0, c.height) relative to the button, that is, just
            // under it.
            val estilo = armarBoton(
                "Estilo del cuadro", "rectangulo",
                "Tarjeta con sombra, recuadro doble, placa oscura, degradado",
            ) { c ->
                AccionesDeCuadro.mostrarEstilos(estudio, e, c, 0, c.height) { encoded ->
                    informar(encoded)
                }
            }
            // The icon is wrapped with an arrow to signal that this button opens a menu rather
            // than acting at once.
            estilo.icon = IconoConFlecha(estilo.icon)
            // Fondo: un clic y a elegir el color.
            armarBoton("Fondo", "relleno", "Elegir el color de fondo del cuadro") {
                // The colour chooser is parented to raiz, which is set by the time any selection
                // button can be pressed.
                AccionesDeCuadro.elegirFondo(estudio, e, raiz!!)
            }
        }
        // Duplicate, order and delete act on the whole selection, so they are added for any number
        // of selected elements.
        barraSeleccion.add(separadorVertical(22))
        armarBotonChico("duplicar", "Duplicar (Ctrl+D)") { estudio.duplicar() }
        armarBotonChico("al_frente", "Traer al frente") { estudio.ordenar(alFrente = true) }
        armarBotonChico("al_fondo", "Enviar al fondo") { estudio.ordenar(alFrente = false) }
        armarBotonChico("borrar", "Eliminar (Supr)") { estudio.borrarSeleccion() }
        // Needed because the buttons were removed and added while the bar may already be showing.
        barraSeleccion.revalidate()
    }

    /**
     * Muestra la barra solo fuera de la vista de mapa, con algo elegido, con la
     * herramienta de selección y sin un texto en edición.
     */
    private fun refrescarBarraDeSeleccion() {
        // All of these must hold at once; for example, a non-empty selection while a text is being
        // edited keeps the bar hidden.
        val mostrar = !enVistaDeMapa &&
            estudio.seleccion.isNotEmpty() &&
            estudio.herramienta == Herramienta.SELECCIONAR &&
            !lienzo.editandoTexto &&
            (centro.layout as CardLayout).let { true } &&
            // La barra solo aplica a la hoja, no a la vista de mapa ni a la bienvenida.
            estudio.composicion.elementos.isNotEmpty()
        // Visibility is recomputed on every call, so any listener that calls this method can hide
        // the bar as well as show it.
        barraSeleccion.isVisible = mostrar
        // Laying out again only when showing places the bar over the current selection through
        // dondeVaLaBarraDeSeleccion.
        if (mostrar) espacio.doLayout()
        barraSeleccion.repaint()
    }

    /**
     * La barra flotante va centrada sobre lo elegido en la hoja (o debajo, si arriba no
     * cabe); sin selección visible, en la esquina del área.
     */
    private fun dondeVaLaBarraDeSeleccion(c: JComponent, area: Rectangle): Rectangle {
        // The bar is positioned from the bounding box of all selected elements, not only the
        // first.
        val sel = estudio.elementosSeleccionados
        val d = c.preferredSize
        // Uses the selection only when the canvas has a real size, since screen conversion of an
        // unsized canvas would give meaningless positions.
        if (sel.isNotEmpty() && (lienzo.isShowing || lienzo.width > 0)) {
            // Starts from the first element's rectangle and adds the others, giving their union in
            // sheet coordinates.
            val r = Rectangle2D.Double().apply {
                setRect(sel.first().rect)
                sel.drop(1).forEach { add(it.rect) }
            }
            // The two corners are converted to canvas pixels, then to espacio coordinates, because
            // floating pieces are laid out relative to espacio.
            val a = lienzo.aPantalla(r.minX, r.minY)
            val b = lienzo.aPantalla(r.maxX, r.maxY)
            val arriba = SwingUtilities.convertPoint(lienzo, Point(a.x.toInt(), a.y.toInt()), espacio)
            val abajo = SwingUtilities.convertPoint(lienzo, Point(b.x.toInt(), b.y.toInt()), espacio)
            // Preferred spot is 30 px above the top of the selection; if that would leave the
            // area, the bar drops 14 px below its bottom.
            var y = arriba.y - d.height - 30
            if (y < area.y + 4) y = abajo.y + 14
            // Worked case: area y=0, height 600, bar height 30, top at y=20 gives −40, which is
            // too high, so with a bottom at 200 the bar goes to 214, inside [4, 500].
            y = y.coerceIn(area.y + 4, (area.y + area.height - d.height - 70).coerceAtLeast(area.y + 4))
            // Centred on the selection: corners at x=100 and x=300 with a 200 px bar give x=100;
            // coerceAtLeast keeps the clamp range valid in narrow areas.
            val x = ((arriba.x + abajo.x) / 2 - d.width / 2)
                .coerceIn(area.x + 4, (area.x + area.width - d.width - 4).coerceAtLeast(area.x + 4))
            return Rectangle(x, y, d.width, d.height)
        }
        // With no selection, or a canvas with no size, the bar sits at the area's top-left corner.
        return Rectangle(area.x, area.y, d.width, d.height)
    }

    /** Abre un cajón por su clave desde la barra de acciones (incluye Automatizar). */
    internal fun abrirCajon(clave: String) {
        // Automatizar goes to its floating window; the other keys are looked up among the three
        // workspace drawers, and an unknown key does nothing.
        if (clave == cajonAutomatizar.clave) abrirAutomatizar()
        else listOf(cajonCapas, cajonBiblioteca, cajonPropiedades)
            .firstOrNull { it.clave == clave }?.let { espacio.abrir(it) }
    }

    /** Abre la ventana flotante de Automatizar, anclada al módulo. */
    internal fun abrirAutomatizar() = ventanaAutomatizar.abrir(raiz)
    /**
     * Exposes the automation window so other classes of the module can reach it.
     */
    internal fun ventanaDeAutomatizacion(): VentanaDeAutomatizacion = ventanaAutomatizar

    /** La vista de mapa; falla si todavía no se armó. */
    internal fun vistaDeMapa(): VistaDeMapa = vistaMapa

    /** Lo que toca mostrar: la vista de mapa, la bienvenida (hoja vacía) o la hoja. */
    private fun mostrarLoQueToca() {
        // Reads the open composition on each call, so it always reflects the map after the latest
        // change.
        val c = estudio.composicion
        // Map view takes priority; otherwise an empty sheet shows the welcome card, and any
        // element at all shows the sheet.
        val carta = if (enVistaDeMapa) "vistaMapa" else if (c.elementos.isEmpty()) "bienvenida" else "hoja"
        (centro.layout as CardLayout).show(centro, carta)
        // The zoom bar belongs to the sheet only, so it hides in map view and on an empty sheet.
        barraZoom?.isVisible = !enVistaDeMapa && c.elementos.isNotEmpty()
        barraVista?.isVisible = enVistaDeMapa
        paletaVista.isVisible = enVistaDeMapa
        // The elected-items bar depends on enVistaDeMapa too, so it is refreshed along with the
        // card.
        refrescarBarraDeElegidos()
        // Guards calls made before componente has created the workspace, when there is nothing to
        // lay out yet.
        if (::espacio.isInitialized) {
            refrescarBarraDeSeleccion()
            espacio.doLayout()
        }
    }

    // Pantalla de inicio: título, los tres pasos y los botones principales
    private fun bienvenida(): JComponent {
        // A vertical BoxLayout stacks the title, the steps and the button row, each followed by a
        // 10 px gap from bienvenidaAgregar.
        val p = JPanel()
        p.layout = BoxLayout(p, BoxLayout.Y_AXIS)
        p.background = Tema.FONDO
        p.border = Tema.margen(40, 60, 40, 60)
        bienvenidaAgregar(p, Tema.titulo("BelleNo CartoStudio", 22f))
        bienvenidaAgregar(p, Tema.subtitulo("Composición y diseño cartográfico profesional"))
        val pasos = arrayOf(
            "1. Trae tus capas: arrastra aquí la carpeta de shapes del plan, recíbelas del teléfono o impórtalas (shapefile, KML, KMZ, GPX, GeoJSON, GeoPackage, Excel o GeoTIFF).",
            "2. Para un plan de manejo o un plan operativo pulsa «Serie del plan»: salen todos sus mapas de un golpe, con el formato de los planes y sus colores de siempre. Para un mapa suelto, «Mapa automático».",
            "3. Ajusta lo que quieras y exporta en PDF, PDF georreferenciado, GeoPDF, imagen, GeoTIFF o SVG."
        )
        for (paso in pasos) {
            // Each step is passed through Idiomas.t before display, so the Spanish text is the
            // lookup key for its translation.
            val l = Parrafo(Idiomas.t(paso))
            // Caps each paragraph at 760 px wide so long steps wrap instead of stretching across a
            // wide window.
            l.maximumSize = Dimension(760, 200)
            bienvenidaAgregar(p, l)
        }
        val botones = JPanel(FlowLayout(FlowLayout.LEFT, 10, 0))
        botones.isOpaque = false
        // Automatizar and Serie del plan are marked as highlighted, which bienvenidaGrande shows
        // with a bold font.
        val bAutomatizar = bienvenidaGrande(botones, Boton("Automatizar", "Escribe tu criterio y CartoStudio arregla las capas solo: límites, huecos, encimas, recortes"), "magia", true)
        bAutomatizar.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                abrirAutomatizar()
            }
        })
        val bSerie = bienvenidaGrande(botones, Boton("Serie del plan", "Todos los mapas del plan de manejo o del plan operativo de un golpe, cada uno con su tema"), "serie", true)
        bSerie.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                serieDelPlan()
            }
        })
        val bAuto = bienvenidaGrande(botones, Boton("Mapa automático", "Analiza las capas y arma un mapa profesional en un solo paso"), "rayo", false)
        // These buttons call the same module methods as the toolbar, so the welcome screen and the
        // toolbar stay equivalent.
        bAuto.addActionListener(ActionListener { crearAutomatico() })
        val bImportar = bienvenidaGrande(botones, Boton("Importar", "Shapefile, KML, KMZ, GPX, GeoJSON, GeoPackage, Excel o GeoTIFF (también se pueden arrastrar a la ventana)"), "archivo", false)
        bImportar.addActionListener {
            // A fresh AccionesBiblioteca is built per click; it takes only this module, so no
            // state carries over between clicks.
            AccionesBiblioteca(this).importarArchivo()
        }
        val bTelefono = bienvenidaGrande(botones, Boton("Del teléfono", "Mira si hay envíos del teléfono esperando en tu cuenta"), "telefono", false)
        bTelefono.addActionListener(ActionListener { biblioteca.recibirDelTelefono() })
        val bPlantillas = bienvenidaGrande(botones, Boton("Plantillas", "Más de cien diseños: planificación forestal, forestales, topografía, ambiental, SIG y presentación"), "plantillas", false)
        bPlantillas.addActionListener(ActionListener {
            // Applies a template to the open map; the callback ignores the result and only tells
            // the user that layers are still needed.
            DialogosDeMapa.plantillas(raiz!!, estudio) { _ ->
                informar(Idiomas.t("Plantilla aplicada. Ahora solo faltan tus capas: impórtalas o tráelas del teléfono."))
            }
        })
        // The button row is added last, under the numbered steps.
        bienvenidaAgregar(p, botones)
        return p
    }

    /**
     * Builds the top toolbar: view switch, automatic tools, menus, review and export on the left,
     * and project, undo, redo and save on the right.
     */
    private fun barraDeHerramientas(): JComponent {
        // A wrapping flow panel lets the buttons move onto a second row when the window is too
        // narrow.
        val barra = panelQueEnvuelve(FlowLayout.LEFT, 2, 2)
        val envoltorio = JPanel(BorderLayout())
        envoltorio.background = Tema.PANEL
        envoltorio.border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(3, 8, 3, 8))
        barra.isOpaque = false

        // Modo del editor
        val modos = ButtonGroup()
        // Both view toggles share one ButtonGroup, so selecting one deselects the other;
        // verVistaDeMapa also sets them directly.
        for (par in arrayOf(botonHoja to "pagina", botonVistaMapa to "vista_mapa")) {
            barraDeHerramientasGrande(par.first, par.second)
            modos.add(par.first)
            barra.add(par.first)
        }
        botonHoja.toolTipText = Idiomas.t("La hoja tal como se imprime: mapa, leyenda, norte, escala y textos")
        botonVistaMapa.toolTipText = Idiomas.t("El mapa completo sobre el mapa base, como en un SIG: acercar, recorrer, identificar y medir")
        botonHoja.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                // Both toggles go through verVistaDeMapa, which returns at once when the requested
                // view is already showing.
                verVistaDeMapa(false)
            }
        })
        botonVistaMapa.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                verVistaDeMapa(true)
            }
        })
        // Separators are 38 px tall to match the two-line icon-over-text buttons.
        barraDeHerramientasSeparador(barra)

        // The fifth and sixth arguments are highlighted and has-menu; menu buttons receive
        // themselves so a popup can anchor under them.
        barraDeHerramientasB(barra, "Automatizar", "magia", "Escribe tu criterio y CartoStudio arregla las capas solo: límites, huecos, encimas, recortes", true, false) { _ ->
            abrirAutomatizar()
        }
        barraDeHerramientasB(barra, "Mapa automático", "rayo", "Analiza las capas y arma un mapa profesional en un solo paso", true, false) { _ ->
            crearAutomatico()
        }
        barraDeHerramientasB(barra, "Serie del plan", "serie", "Todos los mapas del plan de manejo o del plan operativo de un golpe, cada uno con su tema", false, false) { _ ->
            serieDelPlan()
        }
        barraDeHerramientasB(barra, "Plantillas", "plantillas", "Más de cien diseños: planificación forestal, forestales, topografía, ambiental, SIG y presentación", false, false) { _ ->
            DialogosDeMapa.plantillas(raiz!!, estudio) { _ ->
                informar(Idiomas.t("Plantilla aplicada. Ahora solo faltan tus capas: impórtalas o tráelas del teléfono."))
            }
        }
        barraDeHerramientasSeparador(barra)

        // Menu buttons pass their own component to the menu builders, which show the popup at (0,
        // height), just below.
        barraDeHerramientasB(barra, "Mapa", "nuevo", "Nuevo mapa, abrir uno guardado, mapa rápido, diseño inteligente, atlas", false, true) { c ->
            menuDeMapas(c)
        }
        barraDeHerramientasB(barra, "Capas", "capas", "Agregar capas al mapa, importar archivos o carpetas, recibir del teléfono o de la nube", false, true) { c ->
            menuDeCapas(c)
        }
        barraDeHerramientasB(barra, "Editar capas", "tijera", "Recortar, borrar, quitar superposiciones, rellenar huecos, ajustar bordes, franjas de protección", false, true) { c ->
            DialogosDeEdicion.menu(c, 0, c.height, estudio, panelCapas.elegida(), {
                abrirAutomatizar()
            }, { m ->
                informar(m)
            })
        }
        barraDeHerramientasB(barra, "Mapa base", "globo", "Imágenes satelitales, topográfico, calles o relieve de Esri, en línea", false, true) { c ->
            menuMapaBase(c)
        }
        barraDeHerramientasB(barra, "Insertar", "insertar", "Texto, leyenda, escala, norte, imagen, otro mapa, ubicación, rectángulo, línea o cuadrícula", false, true) { c ->
            menuInsertar(c)
        }
        // Plan data is edited once in a dialog against estudio, and the dialog reports its outcome
        // through informar.
        barraDeHerramientasB(barra, "Datos del plan", "datos", "Sitio, propietario, registro, áreas, quién elaboró: se escriben una vez y salen en todos los mapas", false, false) { _ ->
            DialogosDelPlan.datosDelPlan(raiz!!, estudio) { m -> informar(m) }
        }

        barraDeHerramientasSeparador(barra)
        barraDeHerramientasB(barra, "Revisar", "revisar", "Lo que sale mal (textos que no caben, escala, norte, datos vacíos) y lo que un cartógrafo mejoraría (colores por campo, rótulos, límites, transparencia), con su motivo", false, false) { _ ->
            revisarElMapa()
        }
        // Export runs through a dialog parented to raiz, with its messages routed to the status
        // bar.
        barraDeHerramientasB(barra, "Exportar", "exportar", "PDF, PDF georreferenciado, GeoPDF, PNG, JPG, TIFF, GeoTIFF o SVG", true, false) { _ ->
            DialogosDeMapa.exportar(raiz!!, estudio) { m ->
                informar(m)
            }
        }

        // A la derecha: el proyecto de capas vigente y deshacer, rehacer y guardar
        val derecha = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 2))
        // The right-hand group is transparent so it blends with the wrapper's panel background.
        derecha.isOpaque = false
        // A plain JButton styled like the large buttons; its text is the active project's name,
        // set by barraDeHerramientasRotularProyecto.
        val bProyecto = barraDeHerramientasGrande(JButton(), "capas")
        bProyecto.icon = IconoConFlecha(bProyecto.icon)
        bProyecto.toolTipText = Idiomas.t("Proyecto de capas: solo los proyectos que tienen capas o mapas")
        bProyecto.addActionListener { menuDeProyectosDeCapas(bProyecto) }
        barraDeHerramientasRotularProyecto(bProyecto)
        // The label is refreshed on every project change, so it always names the active project or
        // "Todas las capas".
        Proyectos.alCambiar { barraDeHerramientasRotularProyecto(bProyecto) }
        derecha.add(bProyecto)
        // Taller separator matching the height of the large toolbar buttons.
        derecha.add(separadorVertical(38))

        barraDeHerramientasChico(derecha, "deshacer", "Deshacer (Ctrl+Z)") { estudio.deshacer() }
        barraDeHerramientasChico(derecha, "rehacer", "Rehacer (Ctrl+Y)") { estudio.rehacer() }
        barraDeHerramientasChico(derecha, "guardar", "Guardar ahora (también se guarda solo)") {
            // Saves immediately even though the studio also saves by itself, then confirms in the
            // status bar.
            estudio.guardarAhora()
            informar(Idiomas.t("Mapa guardado."))
        }

        // The wrapping toolbar takes the remaining width; the right-hand group keeps its preferred
        // width on the east side.
        envoltorio.add(barra, BorderLayout.CENTER)
        envoltorio.add(derecha, BorderLayout.EAST)
        return envoltorio
    }

    /** Capas y mapas de un proyecto de capas, para el menú que los cuenta. */
    private fun capasYMapasDe(p: Proyectos.Proyecto): Pair<Int, Int> {
        // Layer members count only when their id, after the first colon, still resolves in the
        // library; "capa:x" with x deleted is not counted.
        val capas = p.miembros.count { it.startsWith("capa:") &&
            Biblioteca.capa(it.substringAfter(':')) != null }
        // Map members are counted by prefix alone, without checking that the map still exists.
        val mapas = p.miembros.count { it.startsWith("mapa:") }
        // First is the layer count and second the map count; for example (3, 1) reads "3 capa(s),
        // 1 mapa(s)".
        return capas to mapas
    }

    /**
     * Builds and shows the project picker: all layers, the projects that hold something, and two
     * creation shortcuts.
     */
    private fun menuDeProyectosDeCapas(ancla: java.awt.Component) {
        val m = javax.swing.JPopupMenu()
        val activo = Proyectos.activo()
        val sel = javax.swing.JMenuItem(Idiomas.t("Proyectos con capas"))
        // Disabled item acting as a non-clickable header for the list.
        sel.isEnabled = false
        m.add(sel)
        // Checked when no project is active, meaning the whole library is shown.
        val todas = javax.swing.JCheckBoxMenuItem(Idiomas.t("Todas las capas"),
            activo == null)
        // Activating null clears the active project; the Proyectos.alCambiar listeners then
        // refresh the library and the map.
        todas.addActionListener { Proyectos.activar(null) }
        m.add(todas)
        // Solo proyectos que ya recogen capas o mapas, y el activo: se distinguen por el recuento.
        Proyectos.todos()
            .map { it to capasYMapasDe(it) }
            .filter { (p, n) -> n.first + n.second > 0 || p.id == activo?.id }
            .forEach { (p, n) ->
                val item = javax.swing.JCheckBoxMenuItem(
                    "${p.nombre}  ·  " + Idiomas.conValores("%s capa(s), %s mapa(s)",
                        n.first, n.second),
                    p.id == activo?.id)
                // The check state is only a snapshot taken when the menu opens; choosing an item
                // activates that project.
                item.addActionListener { Proyectos.activar(p.id) }
                // Projects with zero layers and zero maps are left out, except the active one, so
                // it never disappears from its own menu.
                m.add(item)
            }
        m.addSeparator()
        m.add(javax.swing.JMenuItem(Idiomas.t("Nuevo proyecto de capas"),
            Iconos.herramienta("capas", 20)).apply {
            addActionListener {
                // Cancel yields null, which orEmpty turns into "", so cancelling and entering only
                // spaces both end at the blank check.
                val nombre = javax.swing.JOptionPane.showInputDialog(
                    this@ModuloCartoStudio.raiz, Idiomas.t("Nombre del proyecto de capas:"),
                    Idiomas.t("Nuevo proyecto de capas"),
                    javax.swing.JOptionPane.QUESTION_MESSAGE)?.trim().orEmpty()
                if (nombre.isBlank()) return@addActionListener
                // The new project is created and activated at once, so later imports go into it.
                val p = Proyectos.crear(nombre)
                Proyectos.activar(p.id)
                informar(com.belleno.escritorio.ui.Idiomas.conValores(
                    "Proyecto de capas «%s» abierto: lo que importes entra en él.", p.nombre))
            }
        })
        m.add(javax.swing.JMenuItem(Idiomas.t("Poner capas de la biblioteca en este proyecto"),
            Iconos.herramienta("archivo", 20)).apply {
            addActionListener {
                // Only opens the library drawer; the user then picks layers and uses the library's
                // own button.
                espacio.abrir(cajonBiblioteca)   // la selección y "Al proyecto" ya están ahí
                informar(Idiomas.t("Elige las capas en la biblioteca y pulsa Al proyecto."))
            }
        })
        // Shown just under the anchor button.
        m.show(ancla, 0, ancla.height)
    }

    /** Menú de capas: agregar, importar, recibir, traer de la nube, ver las listas
     *  y limpiar los datos. */
    private fun menuDeCapas(ancla: java.awt.Component) {
        // Entrada del menú con texto traducido, icono y acción.
        fun item(m: javax.swing.JPopupMenu, t: String, icono: String, accion: () -> Unit) =
            m.add(javax.swing.JMenuItem(Idiomas.t(t), Iconos.herramienta(icono, 20)).apply {
                // Each entry runs its action on click; the label is translated and gets a 20 px
                // icon.
                addActionListener { accion() }
            })

        // The popup is built anew each time, so the entries always match the current state.
        val m = javax.swing.JPopupMenu()
        // Lo que añade datos a la mesa, arriba: agregar para mapear, y las tres
        // formas de traer datos (desde el equipo, desde el teléfono, de la nube).
        item(m, "Agregar capas al mapa", "capas") {
            // The dialog gets the ids already in the map, and agregarCapas ignores any of those
            // that come back anyway.
            agregarCapas(DialogosDeCapa.elegirCapas(raiz!!, estudio.composicion.capas.map { it.capaId }.toSet()))
        }
        item(m, "Importar archivos o una carpeta", "archivo") {
            // Import goes through a new AccionesBiblioteca bound to this module.
            AccionesBiblioteca(this).importarArchivo()
        }
        item(m, "Recibir del teléfono", "telefono") {
            biblioteca.recibirDelTelefono()
        }
        item(m, "De la nube", "nube") {
            // Cloud restore also goes through the library actions.
            AccionesBiblioteca(this).respaldosDeLaNube()
        }
        m.addSeparator()
        // Ver las listas, abajo.
        item(m, "Ver la lista de capas del mapa", "capas") {
            espacio.abrir(cajonCapas)
        }
        item(m, "Ver la biblioteca", "archivo") {
            espacio.abrir(cajonBiblioteca)
        }
        m.addSeparator()   // limpiar los datos, separado y al fondo
        item(m, "Limpiar datos de CartoStudio", "tijera") {
            // After clearing, the callback reports the result and reloads both the library and the
            // layer panel, since their data may be gone.
            DialogosDeDatos.limpiarDatos(
                raiz!!,
                { m -> informar(m); biblioteca.refrescar(); panelCapas.refrescar() })
        }
        // Popup opened under the toolbar button that triggered it.
        m.show(ancla, 0, ancla.height)
    }

    /** Menú de las herramientas de insertar en el mapa. */
    private fun menuInsertar(ancla: java.awt.Component) {
        val m = javax.swing.JPopupMenu()
        // Each insertion tool pairs with its icon; picking one sets estudio's tool, and the sheet
        // element is made later in crearElemento.
        listOf(
            Herramienta.TEXTO to "texto", Herramienta.LEYENDA to "leyenda",
            Herramienta.ESCALA to "escala", Herramienta.NORTE to "norte",
            Herramienta.IMAGEN to "imagen", Herramienta.MAPA to "mapa",
            Herramienta.UBICACION to "ubicacion",
            Herramienta.RECTANGULO to "rectangulo", Herramienta.LINEA to "linea",
        ).forEach { (h, icono) ->
            m.add(javax.swing.JMenuItem(Idiomas.t(h.nombre), Iconos.herramienta(icono, 20)).apply {
                // Tooltip and label come from the Herramienta's own nombre and ayuda, translated.
                toolTipText = Idiomas.t(h.ayuda)
                // Only selects the tool; nothing is added until a box is drawn on the canvas.
                addActionListener { estudio.herramienta = h }
            })
        }
        m.addSeparator()
        m.add(javax.swing.JMenuItem(Idiomas.t("Encender o apagar la cuadrícula del mapa principal"),
            Iconos.herramienta("cuadricula", 20)).apply {
            // The grid switch acts only on the main frame through alternarCuadricula.
            addActionListener { alternarCuadricula() }
        })
        m.show(ancla, 0, ancla.height)
    }

    /**
     * El menú del mapa base del marco seleccionado (o, si no hay, del principal): elige la
     * fuente y la opacidad.
     */
    private fun menuMapaBase(ancla: Component) {
        val m = JPopupMenu()
        // The first selected map frame wins; with none selected the main frame is used, and with
        // neither the menu shows only a notice.
        val marco = estudio.elementosSeleccionados.filterIsInstance<Elemento.MarcoDeMapa>().firstOrNull()
            ?: estudio.composicion.marcoPrincipal
        if (marco == null) {
            m.add(JMenuItem(Idiomas.t("Primero crea un mapa")).apply { isEnabled = false })
            // Returns after showing the disabled notice, so no base-map choices are offered
            // without a frame.
            m.show(ancla, 0, ancla.height); return
        }
        // Without the base-map key the notice is added, and each source entry below is disabled,
        // while "Sin mapa base" stays usable.
        if (!MapaBase.disponible) {
            m.add(JMenuItem(Idiomas.t("Este paquete se construyó sin la clave de los mapas base")).apply { isEnabled = false })
        }
        // Checked when the frame's base-map key is blank, which this module treats as having no
        // base map.
        m.add(JCheckBoxMenuItem(Idiomas.t("Sin mapa base"), marco.mapaBase.isBlank()).apply {
            addActionListener { menuMapaBaseSinMapa(marco, this@ModuloCartoStudio, it) }
        })
        m.addSeparator()
        for (f in MapaBase.FUENTES) {
            // Each source is checked when its key equals the frame's current key, so at most one
            // source appears checked.
            m.add(JCheckBoxMenuItem(Idiomas.t(f.nombre), marco.mapaBase == f.clave).apply {
                isEnabled = MapaBase.disponible
                addActionListener { menuMapaBaseDeFuente(f, marco, this@ModuloCartoStudio, it) }
            })
        }
        if (marco.mapaBase.isNotBlank()) {
            m.addSeparator()
            // Opacity choices appear only when a base map is set, since they would have no effect
            // otherwise.
            for (pct in listOf(100, 75, 50, 30)) {
                // Compared after rounding: stored opacity 0.75 gives 75 and checks "75 %"; 0.6
                // checks none of the four.
                m.add(JCheckBoxMenuItem(Idiomas.conValores("Opacidad %s %%", pct), Math.round(marco.opacidadMapaBase * 100).toInt() == pct).apply {
                    // The chosen percentage is divided by 100 in menuMapaBasePorcentaje, so 30
                    // becomes 0.3.
                    addActionListener { menuMapaBasePorcentaje(marco, pct, this@ModuloCartoStudio, it) }
                })
            }
        }
        m.addSeparator()
        // Disabled line used as a note at the bottom of the menu.
        m.add(JMenuItem(Idiomas.t("Mapas base de Esri, solo en línea: no se descargan para usar sin conexión.")).apply { isEnabled = false })
        m.show(ancla, 0, ancla.height)
    }

    /**
     * Los controles del pie, alineados a la derecha: el imán, la rejilla de 5 mm y el aviso de
     * guardado.
     */
    private fun controlesDelPie(): JComponent {
        // Right-aligned flow so the controls sit at the right edge of the footer, next to the save
        // label.
        val p = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply { isOpaque = false }
        // Both toggles start from the studio's current snapping flags and write straight back to
        // them on each click.
        val iman = Interruptor("Imán", estudio.ajustarAObjetos).apply {
            toolTipText = Idiomas.t("Ajuste magnético a la hoja, las guías y las demás piezas")
            isFocusable = false; font = Tema.fuente(11f)
            addActionListener { estudio.ajustarAObjetos = isSelected }
        }
        val rejilla = Interruptor("Rejilla 5 mm", estudio.ajustarACuadricula).apply {
            toolTipText = Idiomas.t("Ajustar las piezas a una rejilla de 5 mm")
            isFocusable = false; font = Tema.fuente(11f)
            addActionListener { estudio.ajustarACuadricula = isSelected }
        }
        p.add(iman); p.add(rejilla); p.add(separadorVertical(18))
        // The same label that the change listener in componente fills with the last save time.
        p.add(guardado)
        return p
    }

    // ───────────── BARRA DE ZOOM: herramientas, zoom de la hoja y encuadre del mapa

    private fun barraDeZoom(): JComponent {
        // The tool buttons, zoom controls and framing button all live in one floating panel
        // anchored at the bottom left.
        val barra = Flotante()
        val grupo = ButtonGroup()
        // Only SELECCIONAR and MOVER_MAPA get toggles here; the insertion tools are chosen from
        // the Insertar menu.
        val botones = mapOf(
            Herramienta.SELECCIONAR to barraDeZoomHerramienta(this, grupo, barra, Herramienta.SELECCIONAR, "seleccionar"),
            Herramienta.MOVER_MAPA  to barraDeZoomHerramienta(this, grupo, barra, Herramienta.MOVER_MAPA,  "mover")
        )
        // Keeps the toggles in step when the tool changes elsewhere, for example through the
        // double click or Esc; a tool with no toggle leaves the group as it is.
        estudio.alCambiar { c -> if (c == Estudio.Cambio.HERRAMIENTA) botones[estudio.herramienta]?.isSelected = true }
        barra.add(separadorVertical(22))

        // alejar · [deslizador] · acercar · porcentaje (clic → menú de zoom) · pág. completa · mapa
        barraDeZoomChico(barra, "alejar", "Alejar (Ctrl+-)") { lienzo.acercar(0.8) }
        zoomDeslizador.apply {
            preferredSize = Dimension(130, 22); isOpaque = false; isFocusable = false
            toolTipText = Idiomas.t("Arrastra para acercar o alejar la hoja (del 5 % al 2 400 %)")
            // The guard stops refrescarZoom from feeding its own slider update back into the
            // canvas zoom.
            addChangeListener { if (!moviendoDeslizador) lienzo.ponerPorcentaje(porcentajeDe(value)) }
        }
        barra.add(zoomDeslizador)
        // Each click multiplies the zoom by 1.25, and alejar multiplies by 0.8, its inverse.
        barraDeZoomChico(barra, "acercar", "Acercar (Ctrl++ o la rueda del ratón)") { lienzo.acercar(1.25) }

        zoomTexto.apply {
            font = Tema.fuente(11.5f, true)
            isFocusable = false
            margin = Insets(4, 8, 4, 8)
            // The percentage button opens menuZoom, which lists preset levels and fit options.
            addActionListener { menuZoom(zoomTexto) }
        }
        barra.add(zoomTexto)

        barraDeZoomChico(barra, "ajustar", "Ver la hoja completa (Ctrl+0)") { lienzo.paginaCompleta() }

        barra.add(separadorVertical(22))
        // Fits the selected or main map frame to its visible layers through encuadrarMapa.
        barraDeZoomChico(barra, "mapa", "Encuadrar el mapa en sus capas: el área llena el marco") { encuadrarMapa() }
        return barra
    }

    // ───────────── CAMBIO DE VISTA: hoja ↔ vista de mapa

    /** Cambia entre la vista de hoja y la vista de mapa. */
    fun verVistaDeMapa(si: Boolean) {
        // Switching to the view already shown is a no-op, so the edit is not ended and the message
        // is not repeated.
        if (si == enVistaDeMapa) return
        enVistaDeMapa = si
        // Kept in sync by hand as well, because this method is also reached from places other than
        // the toggles.
        botonHoja.isSelected = !si
        botonVistaMapa.isSelected = si
        if (si) {
            // Una edición a medias no tiene sitio en la vista de mapa: se CONFIRMA y se entra.
            lienzo.terminarEdicion(true); estudio.herramienta = Herramienta.SELECCIONAR
            // The text is shown through informar, reaching the bottom label and the status bar.
            informar(Idiomas.t("Vista de mapa: la rueda acerca donde está el ratón, arrastrar mueve el mapa. «Llevar a la hoja» pone esta vista en el mapa impreso."))
        }
        // Choosing the card also toggles the zoom, view and elected bars.
        mostrarLoQueToca()
        // Deferred so the map-view card is showing before it requests focus and a repaint.
        if (si) SwingUtilities.invokeLater { vistaMapa.requestFocusInWindow(); vistaMapa.pedirDibujo() }
    }

    /**
     * La barra de la vista de mapa: navegación, zoom, escala, mapa base,
     * cuadrícula, minimapa y paso a la hoja.
     */
    private fun barraDeVistaDeMapa(): JComponent {
        // All buttons below go into this floating panel through small local helpers, in the order
        // they are created.
        val r = Flotante()
        // The three local helpers bind the same panel r so the calls below only give icon, help
        // text and action.
        fun boton(icono: String, ayuda: String, accion: () -> Unit) =
            barraDeVistaDeMapaChico(r, icono, ayuda, accion)
        fun botonTexto(texto: String, icono: String, ayuda: String, accion: (Component) -> Unit) =
            barraDeVistaDeMapaConTexto(r, texto, icono, ayuda, accion)
        fun conmutador(icono: String, ayuda: String, accion: (Boolean) -> Unit) =
            barraDeVistaDeMapaInterruptor(r, icono, ayuda, accion)

        // Kept in variables so the alCambiar handler can enable them only when the view history
        // allows a move.
        val atras = boton("atras", "Vista anterior (Alt+Izquierda)") { vistaMapa.volverAtras() }
        val adelante = boton("adelante", "Vista siguiente (Alt+Derecha)") { vistaMapa.irAdelante() }
        r.add(separadorVertical(22))
        // Zoom out divides the scale by 1.5 and zoom in multiplies by 1.5, so one of each returns
        // to the same view.
        boton("alejar", "Alejar (tecla -)") { vistaMapa.acercar(1.0 / 1.5) }
        boton("acercar", "Acercar (tecla + o la rueda del ratón)") { vistaMapa.acercar(1.5) }
        botonTexto("Todas las capas", "ajustar", "Ver todas las capas (tecla Inicio)") { vistaMapa.verTodo() }

        // La escala de la vista: se elige de la lista o se teclea a mano.
        val escala = JComboBox((listOf("") + Escalas.DEL_SELECTOR.map { Escalas.texto(it.toDouble()) }).toTypedArray())
        // Editable so any scale can be typed; the blank first entry lets the box show a scale that
        // is not in the list.
        escala.isEditable = true
        escala.toolTipText = Idiomas.t("Escala de la vista: elige una o escríbela")
        escala.preferredSize = Dimension(118, 26)
        // Set while the code itself writes the box, so the action listener does not send the same
        // scale back to the map view.
        var poniendo = false // para que el espejo no se vuelva a mandar la escala
        escala.addActionListener {
            if (poniendo) return@addActionListener
            // Typed text that Escalas.leer cannot parse gives null and is ignored, leaving the
            // view unchanged.
            val f = Escalas.leer(escala.selectedItem?.toString() ?: "")
            if (f != null) vistaMapa.ponerEscala(f)
        }
        r.add(escala)
        r.add(separadorVertical(22))

        // El mapa base: ninguno o una de las fuentes de MapaBase, que solo se
        // pueden elegir si está disponible.
        val mapaBase = botonTexto("Mapa base", "globo", "El mapa base de Esri bajo las capas, en línea") { junto ->
            JPopupMenu().apply {
                // The view's base map is separate from the sheet frames' base maps, which
                // menuMapaBase handles.
                add(JCheckBoxMenuItem(Idiomas.t("Sin mapa base"), vistaMapa.mapaBase.isBlank())
                    .apply { addActionListener { vistaMapa.mapaBase = "" } })
                addSeparator()
                for (fuente in MapaBase.FUENTES) {
                    add(JCheckBoxMenuItem(Idiomas.t(fuente.nombre), vistaMapa.mapaBase == fuente.clave)
                        .apply { isEnabled = MapaBase.disponible
                            addActionListener { vistaMapa.mapaBase = fuente.clave } })
                }
                // A negative y equal to the menu's height opens it above the button, because the
                // bar sits at the bottom of the area.
                show(junto, 0, -preferredSize.height) // hacia arriba
            }
        }
        // The arrow marks that this button opens a menu.
        mapaBase.icon = IconoConFlecha(mapaBase.icon) // con flecha: abre un menú

        // Toggles write straight into the view; the alCambiar handler below copies the view's
        // state back to them.
        val cuadricula = conmutador("cuadricula", "Cuadrícula de coordenadas sobre el mapa") { vistaMapa.cuadricula = it }
        val minimapa = conmutador("minimapa", "Minimapa: todo el mapa en una esquina, con lo que se ve; un clic en él lleva ahí") { vistaMapa.minimapa = it }

        // En los dos sentidos: ver lo que enseña la hoja, o llevar a la hoja lo que se ve aquí.
        r.add(separadorVertical(22))
        botonTexto("Como la hoja", "mapa", "Ver lo mismo que el mapa de la hoja") { vistaMapa.verComoLaHoja() }
        // Sends what the map view shows to the sheet's main frame, then switches back to the
        // sheet.
        botonTexto("Llevar a la hoja", "pagina", "El mapa de la hoja pasa a enseñar lo que se ve aquí, con una escala redonda") {
            // Sin marco principal en la hoja, se crea uno antes.
            if (estudio.composicion.marcoPrincipal == null) {
                // With no main frame the sheet is first generated automatically, which normally
                // gives it a main frame.
                crearAutomatico()
                // Después de crearlo, en el siguiente turno de Swing.
                SwingUtilities.invokeLater { vistaMapa.llevarALaHoja() }
            } else vistaMapa.llevarALaHoja()
            // Reported right away, though with a newly created frame the transfer itself runs on
            // the next event-loop turn.
            informar(Idiomas.t("El mapa de la hoja enseña ahora lo que se veía en la vista de mapa."))
            // Returns to the sheet so the user sees the result.
            verVistaDeMapa(false)
        }

        // Builds the palette and keeps the function that marks the active mode, so each view
        // change can reselect it.
        val poner = paletaDeVistaDeMapa()
        // Runs on every map-view change and copies its state back into the palette, the scale box,
        // the toggles and the history buttons.
        vistaMapa.alCambiar = {
            poner()
            if (!poniendo) { poniendo = true; escala.selectedItem = Escalas.texto(vistaMapa.escala.roundToInt().toDouble()); poniendo = false }
            cuadricula.isSelected = vistaMapa.cuadricula
            minimapa.isSelected = vistaMapa.minimapa
            // Historial de vistas: atrás y adelante solo si hay adonde ir.
            atras.isEnabled = vistaMapa.hayAtras
            adelante.isEnabled = vistaMapa.hayAdelante
        }
        // Right-click in the map view opens a context menu at the click point with the matching
        // world coordinate.
        vistaMapa.menuContextual = { evento, mundo ->
            DialogosDeVista.menuContextual(vistaMapa, evento.x, evento.y, mundo, estudio,
                vistaMapa, ::informar)
        }
        // Selection changes in the map view update the count, area and length label.
        vistaMapa.alCambiarLaSeleccion = { refrescarBarraDeElegidos() }
        return r
    }

    /** Llena la paleta de la vista de mapa con sus modos y acciones; devuelve lo que
     *  marca en ella el modo activo del mapa. */
    private fun paletaDeVistaDeMapa(): () -> Unit {
        // Cleared first because the dialog callbacks below call this method again to rebuild the
        // palette.
        paletaVista.removeAll()
        // A single column with 2 px between buttons; zero rows lets the grid grow with the number
        // of buttons.
        paletaVista.layout = GridLayout(0, 1, 0, 2)
        paletaVista.border = Tema.margen(6, 5, 8, 5)
        // One group for all six modes, so exactly one mode toggle can be selected.
        val grupo = ButtonGroup()
        // Each mode toggle sets the view's mode on click; EXPLORAR starts selected, per
        // paletaDeVistaDeMapaModo.
        val modos = mapOf(
            VistaDeMapa.Modo.EXPLORAR to paletaDeVistaDeMapaModo(grupo, this, VistaDeMapa.Modo.EXPLORAR, "Explorar", "mover",
                "Arrastrar para recorrer el mapa; doble clic acerca; la rueda acerca donde está el ratón"),
            VistaDeMapa.Modo.IDENTIFICAR to paletaDeVistaDeMapaModo(grupo, this, VistaDeMapa.Modo.IDENTIFICAR, "Identificar", "identificar",
                "Un clic en un elemento enseña sus campos, su área o su largo"),
            VistaDeMapa.Modo.SELECCIONAR to paletaDeVistaDeMapaModo(grupo, this, VistaDeMapa.Modo.SELECCIONAR, "Seleccionar", "elegir",
                "Un clic elige lo que hay debajo; arrastrar elige lo que toca el rectángulo. Mayúsculas añade, Ctrl quita"),
            VistaDeMapa.Modo.SELECCIONAR_AREA to paletaDeVistaDeMapaModo(grupo, this, VistaDeMapa.Modo.SELECCIONAR_AREA, "Área a mano", "lazo",
                "Clic en cada vértice y doble clic (o Intro) para cerrar: elige lo que toca el área. Esc la borra")
        )
        // Action buttons are added between the mode groups, so the palette's order is the order of
        // these calls.
        paletaDeVistaDeMapaAccion(this, "Por atributos", "atributos",
            "Elegir por lo que dicen los campos: estrato, tipo, pendiente, volumen") {
            // Offers only layers the view can select from that have at least one feature.
            DialogosDeVista.porAtributos(raiz!!, estudio, vistaMapa.capasElegibles().filter { it.elementos.isNotEmpty() }) {
                paletaDeVistaDeMapa()
            }
        }
        // A second set of modes placed after the attribute search button.
        val mas = mapOf(
            VistaDeMapa.Modo.ZOOM_CAJA to paletaDeVistaDeMapaModo(grupo, this, VistaDeMapa.Modo.ZOOM_CAJA, "Zoom caja", "zoom_caja",
                "Arrastrar un rectángulo: lo que encierra llena la pantalla"),
            VistaDeMapa.Modo.MEDIR to paletaDeVistaDeMapaModo(grupo, this, VistaDeMapa.Modo.MEDIR, "Medir", "medir",
                "Clic para cada punto, doble clic para terminar: distancia, rumbo, área y perímetro sobre el elipsoide. Esc borra")
        )
        paletaDeVistaDeMapaAccion(this, "Ir a punto", "alfiler",
            "Ir a una coordenada UTM, en grados o en grados, minutos y segundos") {
            // After moving to a coordinate the palette is rebuilt through the callback.
            DialogosDeVista.irACoordenada(raiz!!, vistaMapa) { paletaDeVistaDeMapa() }
        }
        // The bookmarks popup opens at (c.width, 0), to the right of its button.
        paletaDeVistaDeMapaAccion(this, "Marcadores", "marcador",
            "Vistas guardadas en este mapa: volver a un sitio de un clic") { c ->
            DialogosDeVista.marcadores(c, c.width, 0, estudio, vistaMapa) { paletaDeVistaDeMapa() }
        }
        // Joining both maps lets the returned function find the toggle for any of the six modes.
        val todos = modos + mas
        // Marca el interruptor del modo en que está el mapa.
        return { todos[vistaMapa.modo]?.isSelected = true }
    }

    /** Arma la barra de lo elegido: su icono, el rótulo y las acciones sobre la selección. */
    private fun armarBarraDeElegidos() {
        // Emptied first so a second call does not duplicate the icon, label and buttons.
        barraElegidos.removeAll()
        barraElegidos.add(Etiqueta().apply {
            icon = Iconos.herramienta("elegir", 18)
        })
        // The shared label is re-added so refrescarBarraDeElegidos can keep changing its text in
        // place.
        barraElegidos.add(rotuloElegidos)
        barraElegidos.add(separadorVertical(22))
        // Cada botón es una acción sobre lo elegido.
        armarBarraDeElegidosBoton(this, "Ver", "ajustar", "Encuadrar lo elegido") { vistaMapa.verSeleccion() }
        // Opens the attribute table of the first layer that has picked features; with nothing
        // picked the button does nothing.
        armarBarraDeElegidosBoton(this, "Tabla", "tabla", "La tabla de atributos de la capa, con lo elegido marcado") {
            estudio.elementosElegidos.porCapa.keys.firstOrNull()?.let { DialogosDeCapa.tabla(raiz!!, estudio, it) }
        }
        armarBarraDeElegidosBoton(this, "Estadísticas", "estadisticas", "Cuántos, qué área y qué largo, y el total, la media, el mínimo y el máximo de cada campo numérico") {
            // Statistics are computed in a dialog over estudio's current picks.
            DialogosDeVista.estadisticas(raiz!!, estudio)
        }
        armarBarraDeElegidosBoton(this, "Crear capa", "capas", "Una capa nueva con lo elegido, en la biblioteca y en el mapa; la original no cambia") {
            // After the layer is made, the bar is refreshed because the picks may have changed.
            DialogosDeVista.crearCapaConSeleccion(estudio) { refrescarBarraDeElegidos() }
        }
        armarBarraDeElegidosBoton(this, "Invertir", "invertir", "Elegir lo que no está elegido, en las mismas capas") {
            // Layers that no longer resolve in the library are dropped, so the inversion covers
            // only layers still present.
            val capas = estudio.elementosElegidos.porCapa.keys.mapNotNull { Biblioteca.capa(it) }
            // Picks everything in those layers that was not picked before; other layers are left
            // out.
            estudio.elegirElementos(estudio.elementosElegidos.invertida(capas))
        }
        // Clearing goes through the map view, whose selection callback then hides this bar.
        armarBarraDeElegidosBoton(this, "Quitar", "limpiar", "Que no quede nada elegido (Esc)") { vistaMapa.limpiarSeleccion() }
    }

    /** Pone en la barra cuántos hay elegidos, su área y su largo; la barra sólo se ve
     *  en la vista de mapa y con algo elegido. */
    private fun refrescarBarraDeElegidos() {
        // Picks grouped by layer id, with a total and an empty flag.
        val sel = estudio.elementosElegidos
        // Shown only in map view and only with at least one pick; otherwise the label keeps its
        // last text but the bar hides.
        val hay = enVistaDeMapa && !sel.vacia
        if (hay) {
            var area = 0.0; var largo = 0.0
            for ((id, ix) in sel.porCapa) {
                // A layer id missing from the library is skipped, so its picks add nothing to area
                // or length.
                val capa = Biblioteca.capa(id) ?: continue
                val e = Estadisticas.medidas(capa, ix)
                // Totals across layers: 2 ha plus 3.5 ha read "5.50 ha"; points add nothing to
                // either total.
                area += e.areaHa; largo += e.longitudM
            }
            // Cantidad, área y longitud.
            val partes = mutableListOf(Idiomas.conValores("%s elegido(s) en %s capa(s)", sel.total, sel.porCapa.size))
            // US formatting: 1234.5 ha shows as "1,234.50 ha"; a zero area adds no part.
            if (area > 0) partes += "%,.2f ha".format(Locale.US, area)
            // Lengths of 1000 m or more switch to km with two decimals, so 1500 m reads "1.50 km"
            // and 800 m reads "800 m".
            if (largo > 0) partes += if (largo >= 1000) "%,.2f km".format(Locale.US, largo / 1000)
                else "%,.0f m".format(Locale.US, largo)
            rotuloElegidos.text = partes.joinToString("  ·  ")
        }
        // Visibility is set after the text so the bar appears with the new label.
        barraElegidos.isVisible = hay
        // Recoloca los flotantes con el texto nuevo.
        if (::espacio.isInitialized) espacio.doLayout()
        // The label text changes the bar's preferred width, so it is revalidated and repainted.
        barraElegidos.revalidate(); barraElegidos.repaint()
    }

    /** Del valor del deslizador (0..1000) al porcentaje de zoom, de 5 % a 2400 %, en
     *  escala logarítmica; valorDe es la inversa. */
    private fun porcentajeDe(v: Int) = 5.0 * Math.pow(24.0 * 20, v / 1000.0)
    /**
     * Inverse of porcentajeDe: 100 % gives ln(20)/ln(480)·1000 ≈ 485; values outside 5 %–2400 %
     * are clamped to 0 or 1000.
     */
    private fun valorDe(pct: Double) = (Math.log(pct / 5.0) / Math.log(24.0 * 20) * 1000).toInt().coerceIn(0, 1000)

    /**
     * Called on every canvas view change to mirror the canvas zoom in the button text and the
     * slider.
     */
    private fun refrescarZoom() {
        // The canvas reports a whole-number percentage, which goes both into the text and into the
        // slider position.
        val pct = lienzo.porcentaje()
        zoomTexto.text = "$pct %"
        // Raised around the slider update so its change listener does not push a rounded value
        // back into the canvas.
        moviendoDeslizador = true
        // Slider positions are whole numbers, so writing a position and reading it back would not
        // give the exact canvas zoom.
        zoomDeslizador.value = valorDe(pct.toDouble())
        moviendoDeslizador = false
    }

    /** Un menú con los niveles de zoom habituales (por ciento), abierto encima del ancla. */
    private fun menuZoom(ancla: java.awt.Component) {
        val m = javax.swing.JPopupMenu()
        // Preset levels within the slider's 5 %–2400 % range.
        for (pct in listOf(25, 50, 75, 100, 150, 200, 400, 800, 1600, 2400)) {
            m.add(javax.swing.JMenuItem("$pct %").apply {
                // Sets the exact percentage, unlike the slider, whose steps are logarithmic.
                addActionListener { lienzo.ponerPorcentaje(pct.toDouble()) }
            })
        }
        m.addSeparator()
        m.add(javax.swing.JMenuItem(Idiomas.t("Hoja completa")).apply {
            addActionListener { lienzo.paginaCompleta() }
        })
        m.add(javax.swing.JMenuItem(Idiomas.t("Ancho de la hoja")).apply {
            addActionListener { lienzo.anchoDeLaPagina() }
        })
        m.add(javax.swing.JMenuItem(Idiomas.t("Lo elegido")).apply {
            addActionListener { lienzo.verSeleccion() }
        })
        // A negative y equal to the menu's height opens it above the zoom button, which sits at
        // the bottom of the area.
        m.show(ancla, 0, -m.preferredSize.height)
    }

    /**
     * Encuadra el mapa elegido, o el principal, en la extensión de las capas
     * que se ven en él, y avisa cuando lo ha hecho.
     */
    private fun encuadrarMapa() {
        // Selected frame first, then the main frame; with neither the method returns without a
        // message.
        val mapa = estudio.elementosSeleccionados.filterIsInstance<Elemento.MarcoDeMapa>().firstOrNull()
            ?: estudio.composicion.marcoPrincipal ?: return
        // Layer extents are taken in the frame's own map system so they can be compared with the
        // frame's view.
        val sistema = com.belleno.escritorio.cartostudio.geo.SistemaDeMapa.de(mapa.sistema)
        // A fresh JTS Envelope starts empty (isNull), and each expandToInclude grows it to cover
        // one more extent.
        val ext = org.locationtech.jts.geom.Envelope()
        // Only layers visible in the composition and not hidden in this frame count, so hidden
        // layers do not widen the framing.
        estudio.composicion.capas
            .filter { estudio.composicion.seVe(it) && it.capaId !in mapa.capasOcultas }
            .forEach { cm ->
                com.belleno.escritorio.cartostudio.datos.Biblioteca.capa(cm.capaId)?.let {
                    ext.expandToInclude(com.belleno.escritorio.cartostudio.geo.GeometriasEnCache.extensionEn(it, sistema))
                }
            }
        // Stays empty when no counted layer resolves in the library, and then nothing changes and
        // no message is given.
        if (ext.isNull) return
        // encuadrar returns a changed copy of the frame that cambiarElemento puts in place of the
        // old one.
        estudio.cambiarElemento(com.belleno.escritorio.cartostudio.render.VistaDeMarco.encuadrar(mapa, ext))
        informar(Idiomas.t("El mapa quedó encuadrado en sus capas."))
    }

    /**
     * Lanza el diálogo de la serie del plan. Al terminar deja abierta la
     * primera composición hecha.
     */
    private fun serieDelPlan() {
        // The series dialog reports progress through informar and, at the end, opens the first
        // composition it made, if any.
        com.belleno.escritorio.cartostudio.ui.DialogosDelPlan.serie(
            raiz!!, estudio,
            { informar(it) },
            { hechas -> hechas.firstOrNull()?.let { estudio.abrir(it) } }
        )
    }

    /** Los mapas que se ven en el proyecto. */
    private fun mapasDelProyecto(): List<Composicion> =
        Mapas.listar().filter { com.belleno.escritorio.proyecto.Proyectos.seVe(
            com.belleno.escritorio.proyecto.Proyectos.ref("mapa", it.id)) }

    /**
     * Menú de mapas: mapa rápido, mapas guardados y nuevo.
     */
    private fun menuDeMapas(origen: Component) {
        // Rebuilt on every click, so the list of project maps and their dates is always current.
        val menu = JPopupMenu()
        // Entrada de texto traducido que ejecuta la acción al pulsarla.
        fun agregarItem(t: String, accion: () -> Unit): JMenuItem {
            // Labels pass through Idiomas.t, so untranslated text falls back to whatever that
            // lookup returns.
            val item = JMenuItem(Idiomas.t(t))
            item.addActionListener { accion() }
            return menu.add(item)
        }

        // Quick map is handled in mapaRapido, which also applies automatic suggestions and
        // repairs.
        menu.add(JMenuItem(Idiomas.t("Mapa rápido"), Iconos.herramienta("mapa", 20)).apply {
            addActionListener { mapaRapido() }
        })
        menu.add(JMenuItem(
            Idiomas.t("Diseño inteligente"),
            Iconos.herramienta("magia", 20),
        ).apply {
            addActionListener { DialogosDeMapa.disenoInteligente(raiz!!, estudio) { informar(it) } }
        })
        menu.add(JMenuItem(
            Idiomas.t("Atlas: un mapa por cada rodal, parcela o predio"),
            Iconos.herramienta("atlas", 20),
        ).apply {
            addActionListener { DialogosDeMapa.atlas(raiz!!, estudio) { informar(it) } }
        })
        // Tema visual del mapa: toda la hoja junta (letra, colores y estilo del cuadro).
        menu.add(JMenuItem(Idiomas.t("Tema del mapa"), Iconos.herramienta("tema", 20)).apply {
            toolTipText = Idiomas.t("Toda la hoja con la misma letra, los mismos colores y el mismo estilo de cuadro")
            addActionListener {
                // Anchored at the bottom of the toolbar button, cast from the Component passed in.
                DialogosDeDiseno.menuDeTemas(origen as JComponent, 0, origen.height, estudio) { informar(it) }
            }
        })
        menu.add(JMenuItem(Idiomas.t("Revisar y mejorar"), Iconos.herramienta("bombilla", 20)).apply {
            addActionListener { revisarElMapa() }
        })
        menu.addSeparator()
        agregarItem("Nuevo mapa") {
            // A new map starts untitled with a fresh id, is tied to the active project, and only
            // then opened.
            val m = Composicion(nombre = Idiomas.t("Mapa sin título"))
            // Tying it to the project first keeps the project-change listener from replacing it as
            // a map the project does not show.
            Proyectos.alActivo(Proyectos.ref("mapa", m.id))
            estudio.abrir(m)
            informar(Idiomas.t("Mapa nuevo. Añade capas o usa Mapa rápido."))
        }
        // Computed once when the menu is built, before the entries that may add or delete maps.
        val enProyecto = mapasDelProyecto()
        if (enProyecto.isNotEmpty()) {
            menu.addSeparator()
            // At most 15 maps are listed, in the order Mapas.listar returns them.
            enProyecto.take(15).forEach { c ->
                agregarItem(c.nombre + "  ·  " + SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(c.modificadaMs))) {
                    estudio.abrir(c)
                }
            }
        }
        // Gestión del mapa abierto: renombrar, duplicar, respaldar, importar y borrar.
        menu.addSeparator()
        agregarItem("Renombrar este mapa") {
            // The dialog starts with the current name; cancel returns null and ends the action.
            val n = JOptionPane.showInputDialog(
                raiz, Idiomas.t("Nombre del mapa:"), estudio.composicion.nombre,
            ) ?: return@agregarItem
            // A blank name is ignored, so a map cannot be renamed to nothing.
            if (n.isBlank()) return@agregarItem
            // Only the name changes; the copy keeps the same id, so the existing saved map is
            // updated.
            estudio.cambiar(estudio.composicion.copy(nombre = n.trim()))
        }
        agregarItem("Duplicar este mapa") {
            // A fresh UUID makes the copy a separate map; keeping the id would make both share one
            // saved map.
            val copia = estudio.composicion.copy(
                id = UUID.randomUUID().toString(),
                nombre = estudio.composicion.nombre + " " + Idiomas.t("(copia)"),
            )
            // Saved before opening so the copy exists in storage and in the project list right
            // away.
            Mapas.guardar(copia)
            Proyectos.alActivo(Proyectos.ref("mapa", copia.id))
            estudio.abrir(copia)
        }
        agregarItem("Guardar como archivo") {
            val fc = JFileChooser().apply {
                // The name is passed through Exportador.limpio before the .dfmapa extension is
                // added.
                selectedFile = File(Exportador.limpio(estudio.composicion.nombre) + ".dfmapa")
            }
            // Only an approved choice exports; cancelling does nothing.
            if (fc.showSaveDialog(raiz) == JFileChooser.APPROVE_OPTION) {
                Mapas.exportar(estudio.composicion, fc.selectedFile)
                informar(Idiomas.conValores("Mapa guardado en %s", fc.selectedFile.name))
            }
        }
        agregarItem("Abrir archivo de mapa") {
            val fc = JFileChooser().apply {
                // Only .dfmapa files are offered by default.
                fileFilter = FileNameExtensionFilter(Idiomas.t("Mapas de CartoStudio"), "dfmapa")
            }
            if (fc.showOpenDialog(raiz) == JFileChooser.APPROVE_OPTION) {
                // Import errors are caught, so a broken file ends in a warning dialog instead of
                // an exception.
                runCatching { Mapas.importar(fc.selectedFile) }
                    // Linked to the active project like a new map, so a project change keeps it.
                    .onSuccess { m -> Mapas.guardar(m); Proyectos.alActivo(Proyectos.ref("mapa", m.id)); estudio.abrir(m) }
                    .onFailure { JOptionPane.showMessageDialog(raiz, it.message, Idiomas.t("Abrir mapa"), JOptionPane.WARNING_MESSAGE) }
            }
        }
        agregarItem("Borrar este mapa") {
            val actual = estudio.composicion
            // Warns that only the map goes away, not the layers it uses.
            val ok = JOptionPane.showConfirmDialog(
                raiz, Idiomas.conValores("¿Borrar el mapa «%s»? Las capas no se borran.", actual.nombre),
                Idiomas.t("Borrar mapa"), JOptionPane.OK_CANCEL_OPTION,
            )
            if (ok == JOptionPane.YES_OPTION) {
                // The first other map of the project opens, or a new untitled one if none is
                // left, so the studio always has a map open. It opens before the delete, because
                // abrir saves the outgoing map and would write the deleted file back.
                val siguiente = mapasDelProyecto().firstOrNull { it.id != actual.id }
                    ?: Composicion(nombre = Idiomas.t("Mapa sin título"))
                // Opening comes first, per the reasoning above, and the next map is never the one
                // being deleted.
                estudio.abrir(siguiente)
                Mapas.borrar(actual.id)
            }
        }
        // Mantenimiento.
        menu.addSeparator()
        agregarItem("Limpiar datos de CartoStudio") {
            // Here the callback only reports, whereas the same action in the layer menu also
            // refreshes the library and layer panel.
            DialogosDeDatos.limpiarDatos(raiz!!) { informar(it) }
        }
        // Popup under the toolbar button that opened it.
        menu.show(origen, 0, origen.height)
    }

    /**
     * Builds or rebuilds the open map automatically from its layers, or from the project's layers
     * if the map has none.
     */
    fun crearAutomatico() {
        // Snapshot of the open map; its id is written back onto the result so the same map is
        // replaced.
        val c = estudio.composicion
        // Sin capas en el mapa se toman las vigentes del proyecto, del primer sitio.
        val capas = c.capas.map { it.capaId }.ifEmpty {
            // Starts from library layers the active project shows and keeps those
            // Automatizacion.vigentes returns.
            val delProyecto = Automatizacion.vigentes(
                Biblioteca.capas().filter { Proyectos.seVe(Proyectos.ref("capa", it.id)) }
            )
            // Layers are grouped by site; only the first group is used when they span more than
            // one.
            val sitios = ComposicionAutomatica.sitios(delProyecto)
            if (sitios.size > 1) {
                // With, say, two sites the user is told the map used the first site's name and how
                // to map the other.
                informar(
                    Idiomas.conValores(
                        "Las capas son de %s sitios distintos: el mapa se hizo con «%s». Para otro sitio, abre su proyecto o agrega sus capas.",
                        sitios.size, ComposicionAutomatica.nombreDeSitio(sitios.first())
                    )
                )
            }
            sitios.first().map { it.id }
        }
        // No layers from the map or the project: explain where to get them and stop without
        // changing anything.
        if (capas.isEmpty()) {
            JOptionPane.showMessageDialog(
                raiz,
                Idiomas.t("Todavía no hay capas. Recíbelas del teléfono o importa un archivo desde la pestaña Biblioteca."),
                Idiomas.t("Crear mapa automáticamente"), JOptionPane.INFORMATION_MESSAGE
            )
            return
        }
        // The template key is the part of the stored plantilla before any "|", and a blank key
        // falls back to a suggestion from the layers.
        val plantilla = Plantillas.de(
            c.plantilla.substringBefore("|").takeIf { it.isNotBlank() } ?: sugerirPlantilla(capas)
        )
        // A map that has both layers and elements is re-laid with the template, keeping its
        // content; the analysis comes from a separate fresh build.
        val (nueva, analisis) = if (c.capas.isNotEmpty() && c.elementos.isNotEmpty()) {
            // The fresh composition from crear is dropped here; only its analysis is kept for the
            // summary.
            ComposicionAutomatica.reaplicar(c, plantilla) to
                ComposicionAutomatica.crear(ComposicionAutomatica.Pedido(capas, plantilla)).second
        } else {
            // Otherwise a new layout is made, keeping the map's variables and its name unless that
            // name is the default untitled one.
            ComposicionAutomatica.crear(
                ComposicionAutomatica.Pedido(
                    capas, plantilla,
                    variables = c.variables,
                    nombre = c.nombre.takeIf { it != Idiomas.t("Mapa sin título") } ?: ""
                )
            )
        }
        // Automatic suggestions are applied first and then repaired, the same order used by
        // mapaRapido and ofrecerAgregar.
        val (mejorada, aplicadas) = Sugerencias.aplicarAutomaticas(nueva)
        val revisada = RevisionDelMapa.arreglar(mejorada)
        // Keeping the old id makes this an edit of the open map rather than a new map.
        estudio.cambiar(revisada.copy(id = c.id))
        // Reports what was done and offers next steps in a dialog.
        mapaGenerado(analisis, aplicadas)
    }

    /**
     * Suggests a template from the layers that still resolve; ids missing from the library are
     * ignored.
     */
    private fun sugerirPlantilla(capas: List<String>): String =
        ComposicionAutomatica.plantillaSugerida(capas.mapNotNull { Biblioteca.capa(it) })

    private fun revisarElMapa() {
        // Review and improvement run in a dialog against estudio, with outcomes reported through
        // informar.
        DialogosDeDiseno.revisarYMejorar(raiz!!, estudio) { informar(it) }
    }

    private fun mapaRapido() {
        // The quick-map dialog returns a composition and its analysis; nothing changes if the user
        // cancels there.
        DialogosDeMapa.mapaRapido(raiz!!, estudio.composicion) { c0, analisis ->
            val (c, aplicadas) = Sugerencias.aplicarAutomaticas(c0)
            // Same pipeline as crearAutomatico: suggestions, repair, then the open map's id so it
            // replaces that map.
            estudio.cambiar(RevisionDelMapa.arreglar(c).copy(id = estudio.composicion.id))
            mapaGenerado(analisis, aplicadas)
        }
    }

    /**
     * Ties the generated map to a project when it has none, then shows a summary and next-step
     * choices.
     */
    private fun mapaGenerado(a: ComposicionAutomatica.Analisis, aplicadas: List<Sugerencia> = emptyList()) {
        // A map made on the untitled one the studio opens with joins the active project, as "Nuevo
        // mapa" does, so the next project change does not swap it away and hide it.
        val ref = Proyectos.ref("mapa", estudio.composicion.id)
        // Only maps not yet in any project are attached; a map already in a project keeps that
        // project.
        if (Proyectos.proyectoDe(ref) == null) Proyectos.alActivo(ref)
        // The one-line summary goes to the status bar at once; the fuller dialog comes on the next
        // event turn.
        informar(Idiomas.t("Mapa generado:") + " " + a.lineas().joinToString(" · "))
        // Deferred so the changed composition is in place before the remaining suggestions are
        // counted.
        SwingUtilities.invokeLater {
            // Counts suggestions still open after the automatic ones were applied.
            val quedan = Sugerencias.para(estudio.composicion).size
            val texto = StringBuilder(
                Idiomas.t("Mapa generado.") + "\n\n" + a.lineas().joinToString("\n") { "• $it" }
            )
            // Lists the suggestions already applied, by title, one bullet each.
            if (aplicadas.isNotEmpty()) {
                texto.append(
                    "\n\n" + Idiomas.t("Mejorado solo:") + "\n" + aplicadas.joinToString("\n") { "• ${it.titulo}" }
                )
            }
            if (quedan > 0) {
                texto.append("\n\n" + Idiomas.conValores("Hay %s sugerencia(s) más en Revisar y mejorar.", quedan))
            }
            // The third choice is offered only when suggestions remain.
            val opciones = if (quedan > 0) {
                arrayOf(Idiomas.t("Personalizar"), Idiomas.t("Exportar"), Idiomas.t("Revisar y mejorar"))
            } else {
                arrayOf(Idiomas.t("Personalizar"), Idiomas.t("Exportar"))
            }
            // Returns the chosen index, or −1 if the dialog is closed.
            val r = JOptionPane.showOptionDialog(
                raiz, texto.toString(), Idiomas.t("Mapa generado"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opciones, opciones[0]
            )
            // 1 exports, 2 reviews; 0 ("Personalizar") and a closed dialog (−1) just leave the
            // user on the sheet.
            when (r) {
                1 -> DialogosDeMapa.exportar(raiz!!, estudio) { informar(it) }
                2 -> revisarElMapa()
                else -> {}
            }
        }
    }

    internal fun ponerEnElMapa(h: AutomatizacionDelProyecto.Hecho) {
        // Merges the automation result into the open map; it may return the same instance when
        // nothing needs to change.
        val c = AutomatizacionDelProyecto.enElMapa(estudio.composicion, h.guardado, h.resultado.datos)
        // Compared by identity, so cambiar is skipped when enElMapa returned the same object.
        if (c !== estudio.composicion) estudio.cambiar(c)
        // The library is refreshed regardless, since automation may have saved new layers.
        biblioteca.refrescar()
    }

    /**
     * Runs the project's automation on newly arrived layers in the background, but only when that
     * project has it turned on.
     */
    internal fun alLlegarCapas() {
        val id = Proyectos.activo()?.id
        // Projects without automatic processing, including having no active project if automatico
        // so answers, stop here.
        if (!AutomatizacionDelProyecto.automatico(id)) return
        informar(Idiomas.t("Aplicando el criterio del proyecto a lo que llegó"))
        // The id of the map open at the start, compared again when the work ends.
        val abierto = estudio.composicion.id
        // The work runs off the event thread; done runs back on it, where the map can be changed.
        object : SwingWorker<AutomatizacionDelProyecto.Hecho?, Unit>() {
            override fun doInBackground(): AutomatizacionDelProyecto.Hecho? =
                AutomatizacionDelProyecto.alLlegarCapas(id, abierto)

            override fun done() {
                try {
                    // get rethrows a background failure as ExecutionException, which the handler
                    // below reports.
                    val h = get()

                    // Si mientras tanto se abrió otro mapa, ya no procede.
                    if (h != null && estudio.composicion.id == abierto) ponerEnElMapa(h)
                } catch (e: ExecutionException) {
                    // Reports the failure with the cause's message, or just the fixed text when
                    // the cause has none.
                    informar(
                        Idiomas.t("No pude armar la librería del proyecto") + ". " + (e.cause?.message ?: "")
                    )
                } catch (e: InterruptedException) {
                    // The interrupt flag is restored so code further up can still see it.
                    Thread.currentThread().interrupt()
                }
            }
        }.execute()
    }

    /**
     * Dropped or received layers either build a whole map when the sheet is empty or are added to
     * the existing map.
     */
    internal fun ofrecerAgregar(ids: List<String>) {
        if (ids.isEmpty()) return
        // An empty sheet gets a full automatic map from these layers, with a template suggested
        // from them.
        if (estudio.composicion.elementos.isEmpty()) {
            val (c0, a) = ComposicionAutomatica.crear(
                ComposicionAutomatica.Pedido(ids, Plantillas.de(sugerirPlantilla(ids)))
            )
            val (c, aplicadas) = Sugerencias.aplicarAutomaticas(c0)
            // The result keeps the open map's id, replacing the open map rather than creating
            // another.
            estudio.cambiar(RevisionDelMapa.arreglar(c).copy(id = estudio.composicion.id))
            mapaGenerado(a, aplicadas)
        } else {
            // agregarCapas does not come back here, since it calls ofrecerAgregar only when the
            // sheet has no elements.
            agregarCapas(ids)
        }
    }

    /**
     * Adds layers to the open map with a proposed symbology and labels each, putting new layers in
     * front of existing ones.
     */
    internal fun agregarCapas(ids: List<String>) {
        // An empty id list changes nothing and reports nothing.
        if (ids.isEmpty()) return
        val c = estudio.composicion
        // Ids already in the map are skipped, so adding the same layer twice does not duplicate
        // it.
        val nuevas = ids.filter { id -> c.capas.none { it.capaId == id } }
            .mapIndexedNotNull { i, id ->
                Biblioteca.capa(id)?.let { capa ->
                    CapaEnMapa(
                        id,
                        simbologia = Simbologia.propuestaPara(capa, c.capas.size + i),
                        etiquetas = ComposicionAutomatica.etiquetasPropuestas(capa)
                    )
                }
            }
        // If every id was already present or missing from the library, the method stops with no
        // message.
        if (nuevas.isEmpty()) return
        // On an empty sheet a whole map is built instead, from the full id list.
        if (c.elementos.isEmpty()) {
            ofrecerAgregar(ids)
            return
        }
        // New layers go first in the list, ahead of the map's existing layers.
        estudio.cambiar(c.copy(capas = nuevas + c.capas))
        // Reports the added ids, comma-separated.
        informar(Idiomas.conValores("Añadidas al mapa: %s", nuevas.joinToString(", ") { it.capaId }))
    }

    /** Acerca el mapa seleccionado (o el principal) a la extensión de una capa. */
    fun zoomA(capaId: String) {
        // Unknown layer ids and a sheet without any map frame both end the method silently.
        val capa = Biblioteca.capa(capaId) ?: return
        val marco = estudio.elementosSeleccionados.filterIsInstance<Elemento.MarcoDeMapa>().firstOrNull()
            ?: estudio.composicion.marcoPrincipal ?: return
        // The layer's extent is taken in the frame's own map system before fitting.
        val ext = GeometriasEnCache.extensionEn(capa, SistemaDeMapa.de(marco.sistema))
        // An empty extent, for example a layer with no features, leaves the frame as it was.
        if (ext.isNull) return
        estudio.cambiarElemento(VistaDeMarco.encuadrar(marco, ext))
    }

    private fun alternarCuadricula() {
        // Without a main frame the grid cannot be toggled, so nothing happens.
        val m = estudio.composicion.marcoPrincipal ?: return
        // Flips only the active flag, keeping the rest of the grid settings.
        estudio.cambiarElemento(m.copy(cuadricula = m.cuadricula.copy(activa = !m.cuadricula.activa)))
    }

    /**
     * Elige una imagen y la copia a la carpeta de la biblioteca; devuelve la ruta
     * resultante, o null si se cancela el diálogo.
     */
    private fun elegirImagen(actual: String): String? {
        // A blank current path gives a null directory, so the chooser starts at its default
        // location.
        val dir = actual.ifBlank { null }?.let { File(it).parentFile }
        val fc = JFileChooser(dir).apply {
            fileFilter = FileNameExtensionFilter(
                Idiomas.t("Imágenes (PNG, JPG, SVG)"), "png", "jpg", "jpeg", "svg"
            )
        }
        // Cancel or close returns null and copies nothing.
        if (fc.showOpenDialog(raiz) != JFileChooser.APPROVE_OPTION) return null

        val origen = fc.selectedFile
        // A random 8-character prefix keeps same-named files apart, so a file logo.png is stored
        // as <prefix>_logo.png under imagenes.
        val destino = File(Biblioteca.carpeta, "imagenes/${UUID.randomUUID().toString().take(8)}_${origen.name}")
        // Creates the imagenes folder if it is missing; mkdirs does nothing when it already
        // exists.
        destino.parentFile.mkdirs()
        // On success the copy's absolute path is returned, so the element no longer depends on the
        // source file.
        return runCatching { origen.copyTo(destino, overwrite = true).absolutePath }
            .getOrElse { origen.absolutePath }   // si no se pudo copiar, al menos queda enlazado
    }

    /** Crea el elemento de la herramienta sobre la caja dibujada en el lienzo. */
    private fun crearElemento(h: Herramienta, caja: Rectangle2D.Double) {
        // Snapshot of the open map; its main frame, if any, links new legends, scale bars, north
        // arrows and location maps.
        val c = estudio.composicion
        // Without a main frame the linked elements get an empty marcoId.
        val marco = c.marcoPrincipal
        val nuevo: Elemento = when (h) {
            // Text starts as placeholder text with a 10-point sans font, filling the drawn box.
            Herramienta.TEXTO -> Elemento.Texto(
                nombre = Idiomas.t("Texto"), x = caja.x, y = caja.y, ancho = caja.width, alto = caja.height,
                texto = Idiomas.t("Escribe aquí"), tipo = TipoDeTexto.LIBRE,
                fuente = FuenteMapa(Familia.SANS, 10.0),
            )
            Herramienta.LEYENDA -> Elemento.Leyenda(
                nombre = Idiomas.t("Leyenda"), x = caja.x, y = caja.y, ancho = caja.width, alto = caja.height,
                marcoId = marco?.id ?: "", titulo = Idiomas.t("Leyenda"),
            )
            Herramienta.UBICACION -> Elemento.MapaDeUbicacion(
                nombre = Idiomas.t("Mapa de ubicación"), x = caja.x, y = caja.y, ancho = caja.width, alto = caja.height,
                marcoId = marco?.id ?: "",
            )
            // A scale bar is at least 8 units tall, so a flat drag still gives a visible bar.
            Herramienta.ESCALA -> Elemento.BarraDeEscala(
                nombre = Idiomas.t("Barra de escala"), x = caja.x, y = caja.y,
                ancho = caja.width, alto = maxOf(caja.height, 8.0), marcoId = marco?.id ?: "",
            )
            Herramienta.NORTE -> Elemento.Norte(
                nombre = Idiomas.t("Norte"), x = caja.x, y = caja.y, ancho = caja.width, alto = caja.height,
                marcoId = marco?.id ?: "",
            )
            Herramienta.RECTANGULO -> Elemento.Rectangulo(
                nombre = Idiomas.t("Rectángulo"), x = caja.x, y = caja.y, ancho = caja.width, alto = caja.height,
            )
            // A line is at least 1 unit tall, so a perfectly horizontal drag still has a height.
            Herramienta.LINEA -> Elemento.Linea(
                nombre = Idiomas.t("Línea"), x = caja.x, y = caja.y, ancho = caja.width, alto = maxOf(caja.height, 1.0),
            )
            Herramienta.IMAGEN -> {
                // Cancelling the image chooser returns from crearElemento, so no element is added.
                val archivo = elegirImagen("") ?: return
                Elemento.Imagen(
                    nombre = Idiomas.t("Imagen"), x = caja.x, y = caja.y,
                    ancho = caja.width, alto = caja.height, archivo = archivo,
                )
            }
            // With a main frame the new frame copies it under a fresh id at twice its scale, e.g.
            // 1:10 000 becomes 1:20 000; without one it becomes the main map.
            Herramienta.MAPA -> {
                if (marco != null) marco.copy(
                    id = UUID.randomUUID().toString(), nombre = Idiomas.t("Mapa secundario"),
                    x = caja.x, y = caja.y, ancho = caja.width, alto = caja.height, escala = marco.escala * 2,
                ) else Elemento.MarcoDeMapa(
                    nombre = Idiomas.t("Mapa principal"), x = caja.x, y = caja.y,
                    ancho = caja.width, alto = caja.height,
                )
            }
            else -> return
        }
        // Tools that create nothing, like the selection and move tools, returned earlier, so only
        // real elements reach this call.
        estudio.agregar(nuevo)
    }

    /** Doble clic: abrir el editor apropiado para lo que haya debajo. */
    private fun dobleClic(e: Elemento) {
        // Double-click picks an editor by element type.
        when (e) {
            is Elemento.MarcoDeMapa -> {
                // Map frames switch to panning inside the frame rather than opening a dialog.
                estudio.herramienta = Herramienta.MOVER_MAPA
                // Esc is mentioned because it returns to the selection tool.
                informar(Idiomas.t("Arrastra para mover el mapa; la rueda cambia la escala. Esc para volver a seleccionar."))
            }
            is Elemento.Leyenda, is Elemento.Norte, is Elemento.BarraDeEscala,
            is Elemento.Rectangulo, is Elemento.Linea, is Elemento.MapaDeUbicacion ->
                espacio.abrir(cajonPropiedades)
            is Elemento.Imagen -> elegirImagen(e.archivo)?.let { estudio.cambiarElemento(e.copy(archivo = it)) }
            is Elemento.Texto -> lienzo.editarTextoEnSitio(e.id)
        }
    }

    /** Menú contextual del lienzo con las acciones de la selección y pegar. */
    private fun menuDelLienzo(ev: MouseEvent) {
        // The menu is filled according to the selection and the clipboard; with neither it is not
        // shown.
        val m = JPopupMenu()
        // Actions below act on estudio's current selection, whatever was right-clicked.
        val hay = !estudio.seleccion.isEmpty()

        if (hay) {
            // Type-specific entries need exactly one selected element.
            val unico = estudio.elementosSeleccionados.singleOrNull()

            m.add(JMenuItem(Idiomas.t("Propiedades"), Iconos.herramienta("datos", 18)).apply {
                addActionListener { espacio.abrir(cajonPropiedades) }
            })
            if (unico is Elemento.Texto) {
                m.add(JMenuItem(Idiomas.t("Editar texto"), Iconos.herramienta("texto", 18)).apply {
                    addActionListener { lienzo.editarTextoEnSitio(unico.id) }
                })
            }
            // Box style and fill entries skip lines, as the floating selection bar does.
            if (unico != null && unico !is Elemento.Linea) {
                // estilos y color de fondo del cuadro
                m.add(AccionesDeCuadro.menuDeEstilos(estudio, unico) { informar(it) })
                m.add(JMenuItem(Idiomas.t("Color de fondo")).apply {
                    addActionListener { AccionesDeCuadro.elegirFondo(estudio, unico, raiz!!) }
                })
            }
            m.addSeparator()
            // Copy fills estudio's clipboard, which the Pegar entry below checks.
            m.menuDelLienzoItem("Copiar") { estudio.copiar() }
            m.menuDelLienzoItem("Duplicar") { estudio.duplicar() }
            m.menuDelLienzoItem("Eliminar") { estudio.borrarSeleccion() }
            m.addSeparator()
            m.menuDelLienzoItem("Traer al frente") { estudio.ordenar(true) }
            m.menuDelLienzoItem("Enviar al fondo") { estudio.ordenar(false) }
            m.menuDelLienzoItem("Bloquear") { estudio.bloquear(true) }
            m.menuDelLienzoItem("Desbloquear") { estudio.bloquear(false) }
            m.addSeparator()
            m.menuDelLienzoItem("Alinear a la izquierda") { estudio.alinear(Estudio.Alineacion.IZQUIERDA) }
            m.menuDelLienzoItem("Centrar en horizontal") { estudio.alinear(Estudio.Alineacion.CENTRO_H) }
            m.menuDelLienzoItem("Alinear a la derecha") { estudio.alinear(Estudio.Alineacion.DERECHA) }
            m.menuDelLienzoItem("Alinear arriba") { estudio.alinear(Estudio.Alineacion.ARRIBA) }
            m.menuDelLienzoItem("Centrar en vertical") { estudio.alinear(Estudio.Alineacion.CENTRO_V) }
            m.menuDelLienzoItem("Alinear abajo") { estudio.alinear(Estudio.Alineacion.ABAJO) }
            // Distributing needs at least three elements, so the entries appear only then.
            if (estudio.seleccion.size >= 3) {
                m.menuDelLienzoItem("Distribuir en horizontal") { estudio.distribuir(true) }
                m.menuDelLienzoItem("Distribuir en vertical") { estudio.distribuir(false) }
            }
        }
        // Paste is offered even with nothing selected, as long as something was copied.
        if (!estudio.portapapeles.isEmpty()) m.menuDelLienzoItem("Pegar") { estudio.pegar() }

        // Shown at the click point on the component that received the event.
        if (m.componentCount > 0) m.show(ev.component, ev.x, ev.y)
    }

    /**
     * Adds a text-and-icon button to the selection bar; its action receives the button so popups
     * can anchor under it.
     */
    private fun armarBoton(
        texto: String,
        icono: String,
        ayuda: String,
        accion: (Component) -> Unit,
    ): Boton {
        val boton = Boton(texto, ayuda)
        boton.icon = Iconos.herramienta(icono, 18)
        boton.font = Tema.fuente(11.5f)
        boton.isFocusable = false
        boton.margin = Insets(3, 6, 3, 6)
        // The button passes itself as the anchor component.
        boton.addActionListener { accion(boton) }
        // Added straight to barraSeleccion, so calls must follow the removeAll in
        // armarBarraDeSeleccion.
        barraSeleccion.add(boton)
        return boton
    }

    /**
     * Icon-only variant for the shared actions at the end of the selection bar.
     */
    private fun armarBotonChico(
        icono: String,
        ayuda: String,
        accion: () -> Unit,
    ): Boton {
        val boton = Boton("", ayuda)
        boton.icon = Iconos.herramienta(icono, 18)
        boton.isFocusable = false
        boton.margin = Insets(3, 5, 3, 5)
        boton.addActionListener { accion() }
        barraSeleccion.add(boton)
        return boton
    }

    /**
     * Left-aligns each item in the vertical BoxLayout and follows it with a 10 px gap.
     */
    private fun bienvenidaAgregar(p: JPanel, c: JComponent) { c.alignmentX = Component.LEFT_ALIGNMENT; p.add(c); p.add(Box.createVerticalStrut(10)) }


    /** Botón grande de la bienvenida: ícono arriba, texto debajo. */
    private fun bienvenidaGrande(botones: JPanel, b: Boton, icono: String, destacado: Boolean = false) = b.also {
        // 34 px icons with the text underneath; highlighted buttons use a bold font.
        it.icon = Iconos.herramienta(icono, 34)
        it.verticalTextPosition = SwingConstants.BOTTOM
        it.horizontalTextPosition = SwingConstants.CENTER
        it.font = Tema.fuente(12.5f, destacado)
        it.margin = Insets(10, 16, 8, 16)
        botones.add(it)
    }


    /** Botón "grande" de la barra de herramientas: ícono arriba, texto debajo. */
    private fun barraDeHerramientasGrande(
        b: AbstractButton,
        icono: String,
        destacado: Boolean = false,
        lado: Int = 22,
    ): AbstractButton {
        // Icon above text, 2 px apart, with the icon size lado (22 by default).
        b.icon = Iconos.herramienta(icono, lado)
        b.verticalTextPosition = SwingConstants.BOTTOM
        b.horizontalTextPosition = SwingConstants.CENTER
        b.font = Tema.fuente(11.5f, destacado)
        b.iconTextGap = 2
        b.margin = Insets(3, 6, 2, 6)
        // Not focusable, so clicking a toolbar button does not take keyboard focus away from the
        // canvas.
        b.isFocusable = false
        return b
    }

    /**
     * Boton principal (grande) de la barra de herramientas. Con menu, el icono lleva una flecha.
     */
    private fun barraDeHerramientasB(
        barra: JPanel,
        texto: String,
        icono: String,
        ayuda: String,
        destacado: Boolean = false,
        menu: Boolean = false,
        accion: (Component) -> Unit,
    ): AbstractButton {
        // With a menu the icon gets a down arrow; the action receives the button for anchoring
        // popups.
        val button = barraDeHerramientasGrande(Boton(texto, ayuda), icono, destacado)
        if (menu) button.icon = IconoConFlecha(button.icon)
        button.addActionListener { accion(button) }
        barra.add(button)
        return button
    }

    /**
     * Toolbar separator at the same 38 px height used between the right-hand groups.
     */
    private fun barraDeHerramientasSeparador(barra: JPanel) =
        barra.add(separadorVertical(38))

    /**
     * Also called from the project-change listener, so the button follows project switches.
     */
    fun barraDeHerramientasRotularProyecto(proyecto: AbstractButton) {
        val p = Proyectos.activo()
        // With no active project the button reads "Todas las capas", the same text as the menu
        // entry that clears the project.
        val nombre = p?.nombre ?: Idiomas.t("Todas las capas")
        proyecto.text = nombre
    }

    /** Botón chico (ícono solo) de la barra de herramientas. */
    private fun barraDeHerramientasChico(derecha: JPanel, icono: String, ayuda: String, accion: () -> Unit) =
        Boton("", ayuda).also {
            // Icon-only 22 px button added to the right-hand group.
            it.icon = Iconos.herramienta(icono, 22)
            it.isFocusable = false
            it.margin = Insets(6, 6, 6, 6)
            it.addActionListener { accion() }
            derecha.add(it)
        }

    /** Ítem del menú de capas con ícono. */
    private fun JPopupMenu.menuDeCapasItem(t: String, icono: String, accion: () -> Unit): JMenuItem =
        add(JMenuItem(Idiomas.t(t), Iconos.herramienta(icono, 20))).apply { addActionListener { accion() } }

    /**
     * Adds an action button to the elected-items bar of the given module.
     */
    private fun armarBarraDeElegidosBoton(
        modulo: ModuloCartoStudio,
        texto: String, svg: String, ayuda: String,
        accion: () -> Unit,
    ): Boton {
        val b = Boton(texto, ayuda).apply {
            icon = Iconos.herramienta(svg, 18)
            font = Tema.fuente(11.5f)
            isFocusable = false
            margin = Insets(3, 6, 3, 6)
            addActionListener { accion() }
        }
        // Appended in call order after the icon, label and separator added by
        // armarBarraDeElegidos.
        modulo.barraElegidos.add(b)
        return b
    }

    /**
     * Icon-only button for the map-view bar, added at the end of that bar.
     */
    private fun barraDeVistaDeMapaChico(barra: Flotante, svg: String, ayuda: String, accion: () -> Unit): Boton {
        val b = Boton("", ayuda).apply {
            icon = Iconos.herramienta(svg, 18)
            isFocusable = false
            margin = Insets(3, 5, 3, 5)
            addActionListener { accion() }
        }
        barra.add(b)
        return b
    }

    /**
     * Text-and-icon button whose action receives the button itself, used as the anchor for popups
     * such as the base-map menu.
     */
    private fun barraDeVistaDeMapaConTexto(barra: Flotante, texto: String, svg: String, ayuda: String, accion: (Component) -> Unit): Boton {
        val b = Boton(texto, ayuda).apply {
            icon = Iconos.herramienta(svg, 18)
            font = Tema.fuente(11.5f)
            isFocusable = false
            margin = Insets(3, 6, 3, 6)
            addActionListener { accion(this) }
        }
        barra.add(b)
        return b
    }

    /**
     * Toggle that starts off and passes its new state to the action; alCambiar later syncs it back
     * from the view.
     */
    private fun barraDeVistaDeMapaInterruptor(barra: Flotante, svg: String, ayuda: String, accion: (Boolean) -> Unit): Interruptor {
        val b = Interruptor("", false).apply {
            icon = Iconos.herramienta(svg, 18)
            toolTipText = Idiomas.t(ayuda)
            isFocusable = false
            margin = Insets(3, 5, 3, 5)
            addActionListener { accion(isSelected) }
        }
        barra.add(b)
        return b
    }

    /**
     * Shared styling for palette buttons: 20 px icon over small text, then added to the palette.
     */
    private fun estiloDeBotonDePaletaDeVistaDeMapa(modulo: ModuloCartoStudio, b: AbstractButton, svg: String) {
        b.icon = Iconos.herramienta(svg, 20)
        b.font = Tema.fuente(10.5f)
        b.verticalTextPosition = SwingConstants.BOTTOM
        b.horizontalTextPosition = SwingConstants.CENTER
        b.isFocusable = false
        b.margin = Insets(3, 2, 3, 2)
        // Adds to the palette, so buttons appear in the order they are styled.
        modulo.paletaVista.add(b)
    }

    /** Botón-pestaña de modo (se agregan al ButtonGroup del llamador). */
    private fun paletaDeVistaDeMapaModo(grupo: ButtonGroup, modulo: ModuloCartoStudio, m: VistaDeMapa.Modo, texto: String, svg: String, ayuda: String): Interruptor {
        // EXPLORAR is the only mode selected at build time, so the palette starts with it marked.
        val b = Interruptor(texto, m == VistaDeMapa.Modo.EXPLORAR).apply {
            toolTipText = Idiomas.t(ayuda)
            grupo.add(this)
            // Focus goes back to the map view so its keys (Esc, Intro, +/-) keep working after a
            // click on the palette.
            addActionListener { modulo.vistaMapa.modo = m; modulo.vistaMapa.requestFocusInWindow() }
        }
        estiloDeBotonDePaletaDeVistaDeMapa(modulo, b, svg)
        return b
    }

    /**
     * Action button for the palette; the handler receives the button so a popup can anchor beside
     * it.
     */
    private fun paletaDeVistaDeMapaAccion(modulo: ModuloCartoStudio, texto: String, svg: String, ayuda: String, hacer: (JComponent) -> Unit): Boton {
        val b = Boton(texto, ayuda).apply { addActionListener { hacer(this) } }
        estiloDeBotonDePaletaDeVistaDeMapa(modulo, b, svg)
        return b
    }

    /**
     * Icon-only 20 px button for the floating zoom bar.
     */
    private fun barraDeZoomChico(barra: Flotante, svg: String, ayuda: String, accion: () -> Unit): Boton {
        val b = Boton("", ayuda).apply {
            icon = Iconos.herramienta(svg, 20)
            isFocusable = false
            margin = Insets(4, 5, 4, 5)
            addActionListener { accion() }
        }
        barra.add(b)
        return b
    }

    /**
     * Toggle for one tool, pre-selected when estudio already uses that tool.
     */
    private fun barraDeZoomHerramienta(modulo: ModuloCartoStudio, grupo: ButtonGroup, barra: Flotante, h: Herramienta, icono: String): Interruptor {
        val b = Interruptor("", h == modulo.estudio.herramienta).apply {
            icon = Iconos.herramienta(icono, 20)
            // HTML tooltip: tool name in bold, then its help on a new line, both translated.
            toolTipText = "<html><b>" + Idiomas.t(h.nombre) + "</b><br>" + Idiomas.t(h.ayuda) + "</html>"
            isFocusable = false
            margin = Insets(4, 6, 4, 6)
            grupo.add(this)
            addActionListener { modulo.estudio.herramienta = h }
        }
        barra.add(b)
        return b
    }

    /**
     * Adds a translated item to this popup; used throughout the canvas context menu.
     */
    private fun JPopupMenu.menuDelLienzoItem(t: String, accion: () -> Unit): JMenuItem =
        JMenuItem(Idiomas.t(t)).apply {
            addActionListener { accion() }
            this@menuDelLienzoItem.add(this)
        }

    /**
     * Same helper shape as above but taking the popup as a parameter.
     */
    private fun menuDeMapasItem(m: JPopupMenu, t: String, accion: () -> Unit): JMenuItem =
        JMenuItem(Idiomas.t(t)).apply {
            addActionListener { accion() }
            m.add(this)
        }

    /** Asigna un mapa base (clave y opacidad) al marco y avisa al usuario. */
    private fun ponerMapaBase(marco: Elemento.MarcoDeMapa, modulo: ModuloCartoStudio, clave: String,
                              opacidad: Double = marco.opacidadMapaBase) {
        // The frame is looked up again by id, since the menu's copy may be stale; a frame removed
        // meanwhile ends the call.
        val actual = modulo.estudio.composicion.marco(marco.id) ?: return
        // Writes both key and opacity; when no opacity is passed, the opacity captured with the
        // menu is kept.
        modulo.estudio.cambiarElemento(
            actual.copy(mapaBase = clave, opacidadMapaBase = opacidad))
        // A blank key means the base map was removed; any other key reports that the base map
        // needs an internet connection.
        modulo.informar(
            if (clave.isBlank()) Idiomas.t("Sin mapa base.")
            else Idiomas.t("Mapa base en línea: se ve con conexión a internet y no se guarda en el equipo.")
        )
    }

    private fun menuMapaBaseSinMapa(marco: Elemento.MarcoDeMapa, modulo: ModuloCartoStudio, it: java.awt.event.ActionEvent) {
        // A blank key removes the base map while keeping its opacity.
        ponerMapaBase(marco, modulo, "")
    }

    private fun menuMapaBaseDeFuente(f: MapaBase.Fuente, marco: Elemento.MarcoDeMapa, modulo: ModuloCartoStudio, it: java.awt.event.ActionEvent) {
        // Sets the chosen source's key, keeping the frame's opacity.
        ponerMapaBase(marco, modulo, f.clave)
    }

    private fun menuMapaBasePorcentaje(marco: Elemento.MarcoDeMapa, pct: Int, modulo: ModuloCartoStudio, it: java.awt.event.ActionEvent) {
        // Keeps the key the frame had when the menu opened and sets the opacity, e.g. 50 becomes
        // 0.5.
        ponerMapaBase(marco, modulo, marco.mapaBase, pct / 100.0)
    }
}
