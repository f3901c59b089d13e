package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.render.MapaBase
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Interruptor
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.separadorVertical
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Insets
import javax.swing.ButtonGroup
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSlider
import javax.swing.SwingUtilities

class ModuloCartoStudio : Modulo {

    private val estudio: Estudio
    private lateinit var lienzo: Lienzo
    private val guardado: Etiqueta
    private val zoomTexto: Boton

    /** El deslizador del porcentaje de zoom. */
    private val zoomDeslizador: JSlider
    /** Mientras vale true, mover el deslizador no cambia el zoom del lienzo. */
    private var moviendoDeslizador = false

    /** La vista de mapa (ver [verVistaDeMapa]). */
    internal lateinit var vistaMapa: VistaDeMapa

    /** Vista activa: true = vista de mapa, false = vista de hoja. */
    private var enVistaDeMapa = false

    /** Botones ENGANCHADOS del cambio de vista. */
    private val botonHoja: Interruptor
    private val botonVistaMapa: Interruptor

    /**
     * El menú del mapa base del marco seleccionado (o, si no hay, del principal): elige la
     * fuente y la opacidad.
     */
    private fun menuMapaBase(ancla: Component) {
        val m = JPopupMenu()
        // The first selected map frame wins; only when none is selected does the menu act on the
        // main frame.
        val marco = estudio.elementosSeleccionados.filterIsInstance<Elemento.MarcoDeMapa>().firstOrNull()
            ?: estudio.composicion.marcoPrincipal
        // With no frame at all, the menu shows only a disabled hint and nothing can be edited.
        if (marco == null) {
            m.add(JMenuItem(Idiomas.t("Primero crea un mapa")).apply { isEnabled = false })
            m.show(ancla, 0, ancla.height); return
        }
        if (!MapaBase.disponible) {
            m.add(JMenuItem(Idiomas.t("Este paquete se construyó sin la clave de los mapas base")).apply { isEnabled = false })
        }
        // A blank mapaBase means no base map, so choosing this item stores "" rather than a source
        // key.
        m.add(JCheckBoxMenuItem(Idiomas.t("Sin mapa base"), marco.mapaBase.isBlank()).apply {
            addActionListener { marco.mapaBase = ""; lienzo.pedirDibujo(); lienzo.yaEditado() }
        })
        m.addSeparator()
        for (f in MapaBase.FUENTES) {
            m.add(JCheckBoxMenuItem(Idiomas.t(f.nombre), marco.mapaBase == f.clave).apply {
                // Without the key, every source stays visible but disabled, while "Sin mapa base"
                // remains usable so a stored source can still be cleared.
                isEnabled = MapaBase.disponible
                addActionListener { marco.mapaBase = f.clave; lienzo.pedirDibujo(); lienzo.yaEditado() }
            })
        }
        // Opacity choices only appear while a base map is set.
        if (marco.mapaBase.isNotBlank()) {
            m.addSeparator()
            for (pct in listOf(100, 75, 50, 30)) {
                // An item is checked only when the stored opacity, rounded to a whole percent,
                // matches it. For example, 0.749 rounds to 75 and checks "75", while 0.6 checks
                // none of the four.
                m.add(JCheckBoxMenuItem(Idiomas.conValores("Opacidad %s %%", pct), Math.round(marco.opacidadMapaBase * 100).toInt() == pct).apply {
                    // The division by 100.0 keeps the value fractional: 30 gives 0.3, whereas 30 /
                    // 100 would give 0.
                    addActionListener { marco.opacidadMapaBase = pct / 100.0; lienzo.pedirDibujo(); lienzo.yaEditado() }
                })
            }
        }
        m.addSeparator()
        m.add(JMenuItem(Idiomas.t("Mapas base de Esri, solo en línea: no se descargan para usar sin conexión.")).apply { isEnabled = false })
        // The popup opens just below the anchor.
        m.show(ancla, 0, ancla.height)
    }

    /**
     * Los controles del pie, alineados a la derecha: el imán, la rejilla de 5 mm y el aviso de
     * guardado.
     */
    private fun controlesDelPie(): JComponent {
        val p = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply { isOpaque = false }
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
        p.add(guardado)
        return p
    }

    // ───────────── BARRA DE ZOOM: herramientas, zoom de la hoja y encuadre del mapa

    private fun barraDeZoom(): JComponent {
        val barra = Flotante()
        val grupo = ButtonGroup()
        val botones = mapOf(
            Herramienta.SELECCIONAR to barraDeZoomHerramienta(this, grupo, barra, Herramienta.SELECCIONAR, "seleccionar"),
            Herramienta.MOVER_MAPA  to barraDeZoomHerramienta(this, grupo, barra, Herramienta.MOVER_MAPA,  "mover")
        )
        // This keeps the toggle in step when the tool changes elsewhere; tools without a button
        // here are ignored.
        estudio.alCambiar { h -> botones[h]?.isSelected = true }
        barra.add(separadorVertical(22))

        // alejar · [deslizador] · acercar · porcentaje (clic → menú de zoom) · pág. completa · mapa
        barraDeZoomChico(barra, "alejar", "Alejar (Ctrl+-)") { lienzo.acercar(0.8) }
        zoomDeslizador.apply {
            preferredSize = Dimension(130, 22); isOpaque = false; isFocusable = false
            toolTipText = Idiomas.t("Arrastra para acercar o alejar la hoja (del 5 % al 2 400 %)")
            // The guard stops a programmatic move of the slider from feeding back into the canvas
            // zoom.
            addChangeListener { if (!moviendoDeslizador) lienzo.ponerPorcentaje(porcentajeDe(value)) }
        }
        barra.add(zoomDeslizador)
        barraDeZoomChico(barra, "acercar", "Acercar (Ctrl++ o la rueda del ratón)") { lienzo.acercar(1.25) }

        zoomTexto.apply {
            font = Tema.fuente(11.5f, true)
            isFocusable = false
            margin = Insets(4, 8, 4, 8)
            addActionListener { menuZoom(zoomTexto) }
        }
        barra.add(zoomTexto)

        barraDeZoomChico(barra, "ajustar", "Ver la hoja completa (Ctrl+0)") { lienzo.paginaCompleta() }

        barra.add(separadorVertical(22))
        barraDeZoomChico(barra, "mapa", "Encuadrar el mapa en sus capas: el área llena el marco") { encuadrarMapa() }
        return barra
    }

    // ───────────── CAMBIO DE VISTA: hoja ↔ vista de mapa

    /** Cambia entre la vista de hoja y la vista de mapa. */
    fun verVistaDeMapa(si: Boolean) {
        // Repeating the current view is a no-op, so the edit is not confirmed again and the
        // message is not shown again.
        if (si == enVistaDeMapa) return
        enVistaDeMapa = si
        botonHoja.isSelected = !si
        botonVistaMapa.isSelected = si
        if (si) {
            // Una edición a medias no tiene sitio en la vista de mapa: se CONFIRMA y se entra.
            lienzo.terminarEdicion(true); estudio.herramienta = Herramienta.SELECCIONAR
            informar(Idiomas.t("Vista de mapa: la rueda acerca donde está el ratón, arrastrar mueve el mapa. «Llevar a la hoja» pone esta vista en el mapa impreso."))
        }
        mostrarLoQueToca()
        // This is deferred until the current event ends, so focus and repaint reach the map view
        // after mostrarLoQueToca has shown it.
        if (si) SwingUtilities.invokeLater { vistaMapa.requestFocusInWindow(); vistaMapa.pedirDibujo() }
    }

}
