package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.preparacion.AutomatizacionDelProyecto
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Tema
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.Rectangle
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

class ModuloCartoStudio : Modulo {

    override val id = "cartoStudio"

    /** El estudio abierto: la composición en curso y la herramienta. */
    val estudio = Estudio()

    private var raiz: JComponent? = null

    /** Mapa pedido antes de que el componente exista; lo consume [componente]. */
    private var mapaPorAbrir: String? = null

    private lateinit var lienzo: Lienzo
    private val barraInferior = Etiqueta(" ")
    private val guardado = Etiqueta(" ")
    private val centro = JPanel(CardLayout())
    private lateinit var vistaMapa: VistaDeMapa
    private lateinit var biblioteca: PanelBiblioteca
    private lateinit var panelCapas: PanelDeCapas
    private lateinit var propiedades: PanelDePropiedades
    private lateinit var cajonCapas: Cajon
    private lateinit var cajonBiblioteca: Cajon
    private lateinit var cajonPropiedades: Cajon
    private lateinit var cajonAutomatizar: Cajon
    private lateinit var panelAutomatizar: PanelDeAutomatizacion
    private lateinit var ventanaAutomatizar: VentanaDeAutomatizacion
    private lateinit var espacio: EspacioDeTrabajo
    private lateinit var rielIzquierdo: Riel
    private lateinit var rielDerecho: Riel
    private val pistaModoMapa = object : JPanel() {}
    private var barraZoom: JComponent? = null
    private var barraVista: JComponent? = null
    private val paletaVista = Flotante()
    private val barraElegidos = Flotante()
    private val barraSeleccion = Flotante()

    override fun componente(): JComponent {
        // The tree is built only once. Later calls return the same component, so the listeners
        // registered below on estudio, lienzo and Proyectos are never added twice.
        raiz?.let { return it }

        lienzo = Lienzo(estudio) { texto -> barraInferior.text = texto }
        lienzo.alCrear = { h, caja -> crearElemento(h, caja) }
        lienzo.alDobleClic = { e -> dobleClic(e) }
        lienzo.menuContextual = { ev -> menuDelLienzo(ev) }
        panelCapas = PanelDeCapas(estudio, AccionesCapaDelModulo(this))
        biblioteca = PanelBiblioteca(estudio, AccionesBiblioteca(this))
        propiedades = PanelDePropiedades(estudio, object : PanelDePropiedades.Acciones {
            override fun elegirImagen(actual: String): String? = this@ModuloCartoStudio.elegirImagen(actual)
            override fun informar(texto: String) = this@ModuloCartoStudio.informar(texto)
            override fun editarEnLaHoja(id: String) { lienzo.editarTextoEnSitio(id) }
        })
        panelAutomatizar = PanelDeAutomatizacion(object : PanelDeAutomatizacion.Acciones {
            override fun proyectoId(): String? = Proyectos.activo()?.id
            override fun mapaAbierto(): String? = estudio.composicion.id
            override fun alAplicar(h: AutomatizacionDelProyecto.Hecho) = ponerEnElMapa(h)
            override fun informar(texto: String) = this@ModuloCartoStudio.informar(texto)
        })

        // La hoja con sus reglas
        val hoja = JPanel(BorderLayout())
        // The rulers take the lienzo, so it must be created above before they are built.
        val reglaH = Regla(lienzo, horizontal = true)
        val reglaV = Regla(lienzo, horizontal = false)
        val esquina = JPanel(BorderLayout()).apply {
            add(Box.createRigidArea(Dimension(20, 20)), BorderLayout.WEST)
            add(reglaH, BorderLayout.CENTER)
        }
        hoja.add(esquina, BorderLayout.NORTH)
        hoja.add(reglaV, BorderLayout.WEST)
        hoja.add(lienzo, BorderLayout.CENTER)
        centro.add(hoja, "hoja")
        centro.add(bienvenida(), "bienvenida")
        vistaMapa = VistaDeMapa(estudio) { informar(it) }
        centro.add(vistaMapa, "vistaMapa")

        // Los cajones: Capas y Biblioteca a la izquierda; Propiedades y Automatizar a la derecha.
        cajonCapas = Cajon("capas", "Capas del mapa", "capas",
            panelCapas, Cajon.Lado.IZQUIERDA, ancho = 300)
        cajonBiblioteca = Cajon("biblioteca", "Biblioteca", "archivo",
            biblioteca, Cajon.Lado.IZQUIERDA, ancho = 460)
        cajonPropiedades = Cajon("propiedades", "Propiedades", "datos",
            propiedades, Cajon.Lado.DERECHA, ancho = 340)
        // Automatizar: el cajón lleva un panel vacío; el panel de automatizar va en su ventana.
        cajonAutomatizar = Cajon("automatizar", "Automatizar", "magia",
            JPanel(), Cajon.Lado.DERECHA, ancho = 440)
        // La versión sobre el lienzo (el asistente), cosida al cajón.
        ventanaAutomatizar = VentanaDeAutomatizacion(panelAutomatizar) { visible ->
            cajonAutomatizar.abierto = visible
            // This callback is created before rielDerecho is assigned further down. If it fires
            // during that gap, the check skips the refresh instead of touching an uninitialized
            // lateinit.
            if (this::rielDerecho.isInitialized) rielDerecho.refrescar()
        }

        espacio = EspacioDeTrabajo(centro)
        // cajonAutomatizar is left out on purpose. Its rail button goes to abrirAutomatizar, and
        // its open state follows ventanaAutomatizar's visibility, not the espacio.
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
        // firstOrNull opens at most one pinned left drawer, even if Capas and Biblioteca are both
        // pinned. Propiedades is the only right-side drawer checked here.
        if (cajonPropiedades.fijado) espacio.abrir(cajonPropiedades)

        // La barra de escala flota sobre el lienzo, abajo a la izquierda.
        val zoom = barraDeZoom()
        barraZoom = zoom
        espacio.flotante(zoom) { c, area ->
            val d = c.preferredSize
            // The bar sits 14 px from the left and 13 px from the bottom. For example, with an
            // area of (0, 0, 800, 600) and a preferred size of 120×30, it lands at (14, 557).
            Rectangle(area.x + 14, area.y + area.height - d.height - 13, d.width, d.height)
        }

        // Mientras dure el modo MOVER_MAPA, una pista arriba a la izquierda lo recuerda.
        pistaModoMapa.add(Etiqueta("Moviendo el mapa: arrastra para desplazarlo y usa la rueda para cambiar la escala. Esc para terminar.").apply {
            font = Tema.fuente(12f, true)
        })
        pistaModoMapa.isVisible = false
        espacio.flotante(pistaModoMapa) { c, area ->
            val d = c.preferredSize
            Rectangle(area.x + 12, area.y + 10, d.width, d.height)
        }

        // La barra propia de la vista de mapa; empieza oculta.
        val bv = barraDeVistaDeMapa()
        barraVista = bv
        bv.isVisible = false
        espacio.flotante(bv) { c, area ->
            val d = c.preferredSize
            // It is centered horizontally. For example, an 800-wide area and a 300-wide bar give x
            // = 250, with the bar 14 px above the bottom edge.
            Rectangle(area.x + (area.width - d.width) / 2, area.y + area.height - d.height - 14, d.width, d.height)
        }

        // La paleta de la vista, oculta hasta que se pida.
        paletaVista.isVisible = false
        espacio.flotante(paletaVista) { c, area ->
            val d = c.preferredSize
            Rectangle(area.x + (area.width - d.width) / 2, area.y + area.height - d.height - 6, d.width, d.height)
        }

        // La bandeja de elegidos, también oculta al empezar.
        armarBarraDeElegidos()
        barraElegidos.isVisible = false
        espacio.flotante(barraElegidos) { c, area ->
            val d = c.preferredSize
            Rectangle(area.x + (area.width - d.width) / 2, area.y + area.height - d.height - 6, d.width, d.height)
        }

        // La barra de edición sobre el lienzo; dondeVaLaBarraDeSeleccion decide su sitio.
        armarBarraDeSeleccion()
        espacio.flotante(barraSeleccion) { c, caja -> dondeVaLaBarraDeSeleccion(c, caja) }
        // Cada cambio de vista del lienzo refresca la barra.
        lienzo.alCambiarLaVista { refrescarBarraDeSeleccion() }
        estudio.alCambiar { cambio ->
            if (cambio == Estudio.Cambio.SELECCION || cambio == Estudio.Cambio.COMPOSICION ||
                cambio == Estudio.Cambio.HERRAMIENTA || cambio == Estudio.Cambio.ABIERTA) {
                // The rebuild runs later on the event thread, after the change has finished
                // notifying. armarBarraDeSeleccion goes first so that refrescarBarraDeSeleccion
                // positions the new contents.
                SwingUtilities.invokeLater {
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
                pistaModoMapa.isVisible = estudio.herramienta == Herramienta.MOVER_MAPA
                // Showing or hiding the hint needs a new layout, so its floating rectangle is
                // recomputed right away.
                espacio.doLayout()
            }
        }

        // La barra inferior: el estado del lienzo y, a la derecha, los controles del pie.
        barraInferior.font = Tema.fuente(11.5f)
        barraInferior.foreground = Tema.TINTA_SUAVE
        guardado.font = Tema.fuente(11.5f)
        guardado.foreground = Tema.TINTA_SUAVE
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
            add(barraDeHerramientas(), BorderLayout.NORTH)
            add(mesa, BorderLayout.CENTER)
            add(pie, BorderLayout.SOUTH)
        }
        // raiz is set before the initial map is opened and the listeners start firing. A nested
        // call to componente() during those steps returns this container instead of building a
        // second one.
        raiz = contenedor

        // Lo que se suelta sobre la ventana, el lienzo o la tabla de la biblioteca lo recibe el mismo manejador.
        val soltar = ControlSoltar(contenedor, this)
        // One shared ControlSoltar instance serves all three targets, so a drop behaves the same
        // wherever it lands.
        for (c in listOf<JComponent>(contenedor, lienzo, biblioteca.tabla)) c.transferHandler = soltar

        estudio.alCambiar { cambio ->
            if (cambio == Estudio.Cambio.COMPOSICION || cambio == Estudio.Cambio.ABIERTA) {
                mostrarLoQueToca()
            }
            // El aviso de guardado muestra la hora del último guardado.
            if (cambio == Estudio.Cambio.VISTA || cambio == Estudio.Cambio.COMPOSICION) {
                // guardadoMs of 0 means nothing has been saved yet. A single space, not empty
                // text, keeps the label's height in the footer.
                if (estudio.guardadoMs > 0L) {
                    // The time uses the JVM's default time zone.
                    val hora = SimpleDateFormat("HH:mm:ss").format(Date(estudio.guardadoMs))
                    guardado.conValores("Guardado a las %s", hora)
                } else guardado.text = " "
            }
        }

        // Si alguien pidió un mapa por id antes de que esto existiera, ése gana.
        val alPedido = mapaPorAbrir?.let { Mapas.abrir(it) }
        // A pending id that Mapas.abrir cannot resolve falls back to the project's first map. If
        // there is none either, nothing is opened and the current composition stays.
        val abrir = alPedido ?: mapasDelProyecto().firstOrNull()
        if (abrir != null) estudio.abrir(abrir)
        // The pending id is cleared so it is used only by this first build.
        mapaPorAbrir = null

        // Cada cambio de vista del lienzo refresca la barra de escala.
        lienzo.alCambiarLaVista { refrescarZoom() }

        // Al cambiar de proyecto se refrescan la biblioteca, el panel de automatizar y el mapa.
        Proyectos.alCambiar {
            SwingUtilities.invokeLater {
                biblioteca.refrescar()
                panelAutomatizar.alCambiarDeProyecto()
                // Si el mapa abierto tiene elementos y no se ve en el proyecto, se abre
                // el primer mapa del proyecto o, si no hay, uno nuevo sin título.
                val actual = estudio.composicion
                // An empty composition is kept even when the new project does not show it. Only
                // maps with elements are swapped out.
                if (actual.elementos.isNotEmpty() &&
                    !Proyectos.seVe(Proyectos.ref("mapa", actual.id))) {
                    val siguiente = mapasDelProyecto().firstOrNull()
                        ?: Composicion(nombre = Idiomas.t("Mapa sin título"))
                    estudio.abrir(siguiente)
                }
            }
        }
        // This covers the case where no map was opened above, so no ABIERTA or COMPOSICION change
        // fired and the visible card was never chosen.
        mostrarLoQueToca()

        return contenedor
    }

}
