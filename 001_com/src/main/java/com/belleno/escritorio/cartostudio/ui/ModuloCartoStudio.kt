package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Interruptor
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Tema
import java.awt.CardLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSlider

class ModuloCartoStudio(private val estado: BarraEstado = BarraEstado()) : Modulo {


    override val id = "cartostudio"
    override val titulo = "BelleNo CartoStudio"
    override val descripcion =
        "Composición y diseño cartográfico profesional: tus capas del teléfono convertidas " +
            "en mapas listos para imprimir, en PDF georreferenciado o en imagen."
    override val grupo = Modulo.Grupo.PROYECTO
    /**
     * Stays null until the view is built; abrirAlMostrar checks it to decide whether to open right
     * away.
     */
    internal var raiz: JComponent? = null

    val estudio = Estudio()
    private var mapaPorAbrir: String? = null

    /** Guarda el mapa por abrir y, si la vista ya está creada, lo abre en el estudio. */
    fun abrirAlMostrar(id: String) {
        // The id is kept even when the view is not built yet, so the map can still be opened once
        // the view exists.
        mapaPorAbrir = id
        // A null raiz means the view is not created yet, so nothing opens now. If Mapas.abrir
        // returns null, the studio is left as it is.
        raiz?.let { Mapas.abrir(id)?.let { c -> estudio.abrir(c) } }
    }
    private lateinit var lienzo: Lienzo
    private val barraInferior = Etiqueta(" ")
    private val guardado = Etiqueta(" ")
    /**
     * CardLayout shows one card at a time in the centre.
     */
    private val centro = JPanel(CardLayout())

    internal lateinit var biblioteca: PanelBiblioteca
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
     * Starts at 500, the midpoint of 0..1000.
     */
    private val zoomDeslizador = JSlider(0, 1000, 500)
    private var moviendoDeslizador = false
    private val pistaModoMapa = object : JComponent() {}
    private var barraZoom: JComponent? = null
    /** Barra de selección, flotando sobre el lienzo. */
    private val barraSeleccion = Flotante()
    /** Vista de mapa, alternativa a la hoja. */
    internal lateinit var vistaMapa: VistaDeMapa
    private var barraVista: JComponent? = null
    /**
     * Starts on the sheet, matching botonHoja on and botonVistaMapa off.
     */
    private var enVistaDeMapa = false
    private val botonHoja = Interruptor("Hoja", true)
    private val botonVistaMapa = Interruptor("Vista de mapa", false)
    private var barraDe: String? = null
    /** Paleta flotante de la vista de mapa. */
    private val paletaVista = Flotante()
    /** Barra flotante de los elementos elegidos. */
    private val barraElegidos = Flotante()
    private val rotuloElegidos = JLabel().apply {
        font = Tema.fuente(12f, true)
        foreground = Tema.TINTA
    }

    override val pantallaAmplia: Boolean
        get() = true

    /** Muestra el texto en la barra inferior y en la barra de estado; un fallo de esta última se ignora. */
    internal fun informar(t: String) {
        barraInferior.text = t
        // The bottom bar is set first, so its text still shows if the status bar throws.
        runCatching { estado.informar(t) }
    }

}
