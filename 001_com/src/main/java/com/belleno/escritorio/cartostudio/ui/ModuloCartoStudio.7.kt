package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.render.MapaBase
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.separadorVertical
import java.awt.Component
import java.awt.Dimension
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

// This file shows part of the class ModuloCartoStudio. This part builds the toolbar
// of the map view: navigation, zoom, scale, base map, grid, minimap and sheet links.
// Used here, declared in other parts:
//   fun informar(t: String)
//   fun verVistaDeMapa(si: Boolean)
//   private fun paletaDeVistaDeMapa(): () -> Unit
//   private fun refrescarBarraDeElegidos()
//   fun crearAutomatico()
//   private fun barraDeVistaDeMapaChico(barra: Flotante, icono: String, ayuda: String, accion: () -> Unit): Boton
//   private fun barraDeVistaDeMapaConTexto(barra: Flotante, texto: String, icono: String, ayuda: String, accion: (Component) -> Unit): Boton
//   private fun barraDeVistaDeMapaInterruptor(barra: Flotante, icono: String, ayuda: String, accion: (Boolean) -> Unit): Interruptor
class ModuloCartoStudio(val estudio: Estudio) : Modulo {
    /**
     * Must be assigned before barraDeVistaDeMapa runs, which sets callbacks on it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var vistaMapa: VistaDeMapa

    /**
     * La barra de la vista de mapa: navegación, zoom, escala, mapa base,
     * cuadrícula, minimapa y paso a la hoja.
     */
    private fun barraDeVistaDeMapa(): JComponent {
        val r = Flotante()
        fun boton(icono: String, ayuda: String, accion: () -> Unit) =
            barraDeVistaDeMapaChico(r, icono, ayuda, accion)
        fun botonTexto(texto: String, icono: String, ayuda: String, accion: (Component) -> Unit) =
            barraDeVistaDeMapaConTexto(r, texto, icono, ayuda, accion)
        fun conmutador(icono: String, ayuda: String, accion: (Boolean) -> Unit) =
            barraDeVistaDeMapaInterruptor(r, icono, ayuda, accion)

        val atras = boton("atras", "Vista anterior (Alt+Izquierda)") { vistaMapa.volverAtras() }
        val adelante = boton("adelante", "Vista siguiente (Alt+Derecha)") { vistaMapa.irAdelante() }
        r.add(separadorVertical(22))
        // The inverse of the zoom-in factor, so one step out and one step in give 1.5 × (1/1.5) =
        // 1, the starting zoom.
        boton("alejar", "Alejar (tecla -)") { vistaMapa.acercar(1.0 / 1.5) }
        boton("acercar", "Acercar (tecla + o la rueda del ratón)") { vistaMapa.acercar(1.5) }
        botonTexto("Todas las capas", "ajustar", "Ver todas las capas (tecla Inicio)") { vistaMapa.verTodo() }

        // La escala de la vista: se elige de la lista o se teclea a mano.
        val escala = JComboBox((listOf("") + Escalas.DEL_SELECTOR.map { Escalas.texto(it) }).toTypedArray())
        escala.isEditable = true
        escala.toolTipText = Idiomas.t("Escala de la vista: elige una o escríbela")
        escala.preferredSize = Dimension(118, 26)
        var poniendo = false // para que el espejo no se vuelva a mandar la escala
        // While poniendo is true, the change came from the view itself and is ignored.
        escala.addActionListener {
            if (poniendo) return@addActionListener
            // Text that Escalas.leer cannot parse gives null and leaves the view's scale
            // unchanged.
            val f = Escalas.leer(escala.selectedItem?.toString() ?: "")
            if (f != null) vistaMapa.ponerEscala(f)
        }
        r.add(escala)
        r.add(separadorVertical(22))

        // El mapa base: ninguno o una de las fuentes de MapaBase, que solo se
        // pueden elegir si está disponible.
        val mapaBase = botonTexto("Mapa base", "globo", "El mapa base de Esri bajo las capas, en línea") { junto ->
            JPopupMenu().apply {
                add(JCheckBoxMenuItem(Idiomas.t("Sin mapa base"), vistaMapa.mapaBase.isBlank())
                    .apply { addActionListener { vistaMapa.mapaBase = "" } })
                addSeparator()
                for (fuente in MapaBase.FUENTES) {
                    add(JCheckBoxMenuItem(Idiomas.t(fuente.nombre), vistaMapa.mapaBase == fuente.clave)
                        .apply { isEnabled = MapaBase.disponible
                            addActionListener { vistaMapa.mapaBase = fuente.clave } })
                }
                // A negative y equal to the menu's own height opens it above the button instead of
                // below.
                show(junto, 0, -preferredSize.height) // hacia arriba
            }
        }
        // Wraps the icon botonTexto already set, so it must come after that call.
        mapaBase.icon = IconoConFlecha(mapaBase.icon) // con flecha: abre un menú

        val cuadricula = conmutador("cuadricula", "Cuadrícula de coordenadas sobre el mapa") { vistaMapa.cuadricula = it }
        val minimapa = conmutador("minimapa", "Minimapa: todo el mapa en una esquina, con lo que se ve; un clic en él lleva ahí") { vistaMapa.minimapa = it }

        // En los dos sentidos: ver lo que enseña la hoja, o llevar a la hoja lo que se ve aquí.
        r.add(separadorVertical(22))
        botonTexto("Como la hoja", "mapa", "Ver lo mismo que el mapa de la hoja") { vistaMapa.verComoLaHoja() }
        botonTexto("Llevar a la hoja", "pagina", "El mapa de la hoja pasa a enseñar lo que se ve aquí, con una escala redonda") {
            // Sin marco principal en la hoja, se crea uno antes.
            if (estudio.composicion.marcoPrincipal == null) {
                crearAutomatico()
                // Después de crearlo, en el siguiente turno de Swing.
                SwingUtilities.invokeLater { vistaMapa.llevarALaHoja() }
            } else vistaMapa.llevarALaHoja()
            informar(Idiomas.t("El mapa de la hoja enseña ahora lo que se veía en la vista de mapa."))
            verVistaDeMapa(false)
        }

        val poner = paletaDeVistaDeMapa()
        // Runs on every view change. Writing selectedItem fires the combo's action listener at
        // once, so poniendo is raised around it; otherwise the rounded text would be parsed and
        // sent back through ponerEscala. The scale is shown rounded, so 2500.4 displays as 2500.
        vistaMapa.alCambiar = {
            poner()
            if (!poniendo) { poniendo = true; escala.selectedItem = Escalas.texto(vistaMapa.escala.roundToInt()); poniendo = false }
            cuadricula.isSelected = vistaMapa.cuadricula
            minimapa.isSelected = vistaMapa.minimapa
            // Historial de vistas: atrás y adelante solo si hay adonde ir.
            atras.isEnabled = vistaMapa.puedeVolver
            adelante.isEnabled = vistaMapa.puedeAvanzar
        }
        // Passes the click position in view pixels and the matching world point.
        vistaMapa.menuContextual = { evento, mundo ->
            DialogosDeVista.menuContextual(vistaMapa, evento.x, evento.y, mundo, estudio,
                vistaMapa, ::informar)
        }
        vistaMapa.alCambiarLaSeleccion = { refrescarBarraDeElegidos() }
        return r
    }

}
