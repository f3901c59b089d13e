package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.render.MapaBase
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Interruptor
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Tema
import java.awt.Component
import java.awt.Insets
import javax.swing.AbstractButton
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.SwingConstants

class ModuloCartoStudio : Modulo {

    private val estudio: Estudio
    private lateinit var vistaMapa: VistaDeMapa
    private val paletaVista: Flotante
    private val barraElegidos: Flotante

    private fun armarBarraDeElegidosBoton(
        modulo: ModuloCartoStudio,
        texto: String, svg: String, ayuda: String,
        accion: () -> Unit,
    ): Boton {
        val b = Boton(texto, ayuda).apply {
            icon = Iconos.herramienta(svg, 18)
            font = Tema.fuente(11.5f)
            // Not focusable, so clicking a toolbar button never takes keyboard focus from the
            // canvas.
            isFocusable = false
            margin = Insets(3, 6, 3, 6)
            addActionListener { accion() }
        }
        modulo.barraElegidos.add(b)
        return b
    }

    private fun armarBarraDeVistaDeMapaChico(barra: Flotante, svg: String, ayuda: String, accion: () -> Unit): Boton {
        val b = Boton("", ayuda).apply {
            icon = Iconos.herramienta(svg, 18)
            isFocusable = false
            margin = Insets(3, 5, 3, 5)
            addActionListener { accion() }
        }
        barra.add(b)
        return b
    }

    private fun armarBarraDeVistaDeMapaConTexto(barra: Flotante, texto: String, svg: String, ayuda: String, accion: (Component) -> Unit): Boton {
        val b = Boton(texto, ayuda).apply {
            icon = Iconos.herramienta(svg, 18)
            font = Tema.fuente(11.5f)
            isFocusable = false
            margin = Insets(3, 6, 3, 6)
            // The action receives the clicked button itself as the component.
            addActionListener { accion(this) }
        }
        barra.add(b)
        return b
    }

    private fun armarBarraDeVistaDeMapaInterruptor(barra: Flotante, svg: String, ayuda: String, accion: (Boolean) -> Unit): Interruptor {
        val b = Interruptor("", false).apply {
            icon = Iconos.herramienta(svg, 18)
            toolTipText = Idiomas.t(ayuda)
            isFocusable = false
            margin = Insets(3, 5, 3, 5)
            // Swing fires the action after the toggle changes, so `isSelected` is the new state.
            addActionListener { accion(isSelected) }
        }
        barra.add(b)
        return b
    }

    private fun estiloDeBotonDePaletaDeVistaDeMapa(modulo: ModuloCartoStudio, b: AbstractButton, svg: String) {
        b.icon = Iconos.herramienta(svg, 20)
        b.font = Tema.fuente(10.5f)
        // Puts the label under the icon, centred, for the compact palette layout.
        b.verticalTextPosition = SwingConstants.BOTTOM
        b.horizontalTextPosition = SwingConstants.CENTER
        b.isFocusable = false
        b.margin = Insets(3, 2, 3, 2)
        modulo.paletaVista.add(b)
    }

    /** Botón-pestaña de modo (se agregan al ButtonGroup del llamador). */
    private fun armarPaletaDeVistaDeMapaModo(modulo: ModuloCartoStudio, grupo: ButtonGroup, m: VistaDeMapa.Modo, texto: String, svg: String, ayuda: String): Interruptor {
        // Only EXPLORAR starts selected. The shared ButtonGroup keeps at most one mode selected at
        // a time.
        val b = Interruptor(texto, m == VistaDeMapa.Modo.EXPLORAR).apply {
            toolTipText = Idiomas.t(ayuda)
            grupo.add(this)
            // `vistaMapa` is lateinit, so it must be assigned before any mode button is clicked.
            // Focus goes back to the map so its keyboard input keeps working.
            addActionListener { modulo.vistaMapa.modo = m; modulo.vistaMapa.requestFocusInWindow() }
        }
        estiloDeBotonDePaletaDeVistaDeMapa(modulo, b, svg)
        return b
    }

    private fun armarPaletaDeVistaDeMapaAccion(modulo: ModuloCartoStudio, texto: String, svg: String, ayuda: String, hacer: (JComponent) -> Unit): Boton {
        val b = Boton(texto, ayuda).apply { addActionListener { hacer(this) } }
        estiloDeBotonDePaletaDeVistaDeMapa(modulo, b, svg)
        return b
    }

    private fun armarBarraDeZoomChico(barra: Flotante, svg: String, ayuda: String, accion: () -> Unit): Boton {
        val b = Boton("", ayuda).apply {
            icon = Iconos.herramienta(svg, 20)
            isFocusable = false
            margin = Insets(4, 5, 4, 5)
            addActionListener { accion() }
        }
        barra.add(b)
        return b
    }

    private fun armarBarraDeZoomHerramienta(modulo: ModuloCartoStudio, grupo: ButtonGroup, barra: Flotante, h: Herramienta, icono: String): Interruptor {
        // Starts selected only for the studio's current tool. The group keeps the choice
        // exclusive.
        val b = Interruptor("", h == modulo.estudio.herramienta).apply {
            icon = Iconos.herramienta(icono, 20)
            toolTipText = "<html><b>" + Idiomas.t(h.nombre) + "</b><br>" + Idiomas.t(h.ayuda) + "</html>"
            isFocusable = false
            margin = Insets(4, 6, 4, 6)
            grupo.add(this)
            addActionListener { modulo.estudio.herramienta = h }
        }
        barra.add(b)
        return b
    }

    private fun menuDelLienzoItem(m: JPopupMenu, t: String, accion: () -> Unit): JMenuItem =
        JMenuItem(Idiomas.t(t)).apply {
            addActionListener { accion() }
            m.add(this)
        }

    private fun menuDeMapasItem(m: JPopupMenu, t: String, accion: () -> Unit): JMenuItem =
        JMenuItem(Idiomas.t(t)).apply {
            addActionListener { accion() }
            m.add(this)
        }

    /** Asigna un mapa base (clave y opacidad) al marco y avisa al usuario. */
    private fun ponerMapaBase(marco: Elemento.MarcoDeMapa, modulo: ModuloCartoStudio, clave: String,
                              opacidad: Double = marco.opacidadMapaBase) {
        // Re-reads the frame by id so the copy starts from its current state, not the captured
        // `marco`. If the frame no longer exists, nothing changes and no message is shown.
        val actual = modulo.estudio.composicion.marco(marco.id) ?: return
        modulo.estudio.cambiarElemento(
            actual.copy(mapaBase = clave, opacidadMapaBase = opacidad))
        // A blank key means no base map. Any other key gets the online-map notice.
        modulo.informar(
            if (clave.isBlank()) Idiomas.t("Sin mapa base.")
            else Idiomas.t("Mapa base en línea: se ve con conexión a internet y no se guarda en el equipo.")
        )
    }

    private fun menuMapaBaseSinMapa(marco: Elemento.MarcoDeMapa, modulo: ModuloCartoStudio, it: java.awt.event.ActionEvent) {
        // An empty key clears the base map.
        ponerMapaBase(marco, modulo, "")
    }

    private fun menuMapaBaseDeFuente(f: MapaBase.Fuente, marco: Elemento.MarcoDeMapa, modulo: ModuloCartoStudio, it: java.awt.event.ActionEvent) {
        ponerMapaBase(marco, modulo, f.clave)
    }

    private fun menuMapaBasePorcentaje(marco: Elemento.MarcoDeMapa, pct: Int, modulo: ModuloCartoStudio, it: java.awt.event.ActionEvent) {
        // Converts the percentage to a 0–1 opacity, e.g. 40 becomes 0.4. The key comes from the
        // captured `marco`, so only the opacity is meant to change.
        ponerMapaBase(marco, modulo, marco.mapaBase, pct / 100.0)
    }

}
