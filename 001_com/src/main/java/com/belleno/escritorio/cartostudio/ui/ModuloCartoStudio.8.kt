package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.Estadisticas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.separadorVertical
import java.awt.GridLayout
import java.util.Locale
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JSlider

class ModuloCartoStudio : Modulo {
    private val id = "cartostudio"
    val estudio = Estudio(onChange = { })

    internal var raiz: JComponent? = null
    private lateinit var lienzo: Lienzo
    private lateinit var espacio: EspacioDeTrabajo
    private val zoomTexto = Boton(text = "100 %", accesibleNombre = "Porcentaje de zoom",
        ayuda = "Clic para escribir un porcentaje exacto")
    private val zoomDeslizador = JSlider(0, 1000, 0)
    private var moviendoDeslizador = false

    private lateinit var vistaMapa: VistaDeMapa
    private var enVistaDeMapa = false
    private val paletaVista = Flotante("map", "paleta", "Herramientas del mapa")
    private val barraElegidos = Flotante("map", "barra-elegidos", "Lo elegido en el mapa")
    private val rotuloElegidos = JLabel()

    /** Llena la paleta de la vista de mapa con sus modos y acciones; devuelve lo que
     *  marca en ella el modo activo del mapa. */
    private fun paletaDeVistaDeMapa(): () -> Unit {
        // Clearing first lets each rebuild replace the buttons instead of adding more.
        paletaVista.removeAll()
        paletaVista.layout = GridLayout(0, 1, 0, 2)
        paletaVista.border = Tema.margen(6, 5, 8, 5)
        // A single group keeps exactly one mode toggle selected across both maps.
        val grupo = ButtonGroup()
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
        paletaDeVistaDeMapaAccion(this, "Por atributos", "atributos",
            "Elegir por lo que dicen los campos: estrato, tipo, pendiente, volumen") {
            // Only layers with elements are offered, and closing the dialog rebuilds the palette.
            // raiz must be set before this action runs.
            DialogosDeVista.porAtributos(raiz!!, estudio, vistaMapa.capasElegibles().filter { it.elementos.isNotEmpty() }) {
                paletaDeVistaDeMapa()
            }
        }
        val mas = mapOf(
            VistaDeMapa.Modo.ZOOM_CAJA to paletaDeVistaDeMapaModo(grupo, this, VistaDeMapa.Modo.ZOOM_CAJA, "Zoom caja", "zoom_caja",
                "Arrastrar un rectángulo: lo que encierra llena la pantalla"),
            VistaDeMapa.Modo.MEDIR to paletaDeVistaDeMapaModo(grupo, this, VistaDeMapa.Modo.MEDIR, "Medir", "medir",
                "Clic para cada punto, doble clic para terminar: distancia, rumbo, área y perímetro sobre el elipsoide. Esc borra")
        )
        paletaDeVistaDeMapaAccion(this, "Ir a punto", "alfiler",
            "Ir a una coordenada UTM, en grados o en grados, minutos y segundos") {
            DialogosDeVista.irACoordenada(raiz!!, vistaMapa) { paletaDeVistaDeMapa() }
        }
        paletaDeVistaDeMapaAccion(this, "Marcadores", "marcador",
            "Vistas guardadas en este mapa: volver a un sitio de un clic") { c ->
            DialogosDeVista.marcadores(c, c.width, 0, estudio, vistaMapa) { paletaDeVistaDeMapa() }
        }
        // The returned closure leaves the toggles untouched when the current mode has no button.
        val todos = modos + mas
        // Marca el interruptor del modo en que está el mapa.
        return { todos[vistaMapa.modo]?.isSelected = true }
    }

    /** Arma la barra de lo elegido: su icono, el rótulo y las acciones sobre la selección. */
    private fun armarBarraDeElegidos() {
        barraElegidos.removeAll()
        barraElegidos.add(Etiqueta().apply {
            icon = Iconos.herramienta("elegir", 18)
        })
        barraElegidos.add(rotuloElegidos)
        barraElegidos.add(separadorVertical(22))
        // Cada botón es una acción sobre lo elegido.
        armarBarraDeElegidosBoton(this, "Ver", "ajustar", "Encuadrar lo elegido") { vistaMapa.verSeleccion() }
        armarBarraDeElegidosBoton(this, "Tabla", "tabla", "La tabla de atributos de la capa, con lo elegido marcado") {
            // The table opens for the first chosen layer only, and does nothing when nothing is
            // chosen.
            estudio.elementosElegidos.porCapa.keys.firstOrNull()?.let { DialogosDeCapa.tabla(raiz!!, estudio, it) }
        }
        armarBarraDeElegidosBoton(this, "Estadísticas", "estadisticas", "Cuántos, qué área y qué largo, y el total, la media, el mínimo y el máximo de cada campo numérico") {
            DialogosDeVista.estadisticas(raiz!!, estudio)
        }
        armarBarraDeElegidosBoton(this, "Crear capa", "capas", "Una capa nueva con lo elegido, en la biblioteca y en el mapa; la original no cambia") {
            DialogosDeVista.crearCapaConSeleccion(estudio) { refrescarBarraDeElegidos() }
        }
        armarBarraDeElegidosBoton(this, "Invertir", "invertir", "Elegir lo que no está elegido, en las mismas capas") {
            // Layers missing from the library are left out of the inversion.
            val capas = estudio.elementosElegidos.porCapa.keys.mapNotNull { Biblioteca.capa(it) }
            estudio.elegirElementos(estudio.elementosElegidos.invertida(capas))
        }
        armarBarraDeElegidosBoton(this, "Quitar", "limpiar", "Que no quede nada elegido (Esc)") { vistaMapa.limpiarSeleccion() }
    }

    /** Pone en la barra cuántos hay elegidos, su área y su largo; la barra sólo se ve
     *  en la vista de mapa y con algo elegido. */
    private fun refrescarBarraDeElegidos() {
        val sel = estudio.elementosElegidos
        // The bar is hidden outside the map view or with nothing chosen, and the label keeps its
        // old text.
        val hay = enVistaDeMapa && !sel.vacia
        if (hay) {
            var area = 0.0; var largo = 0.0
            for ((id, ix) in sel.porCapa) {
                // Layers no longer in the library add nothing to area or length, but sel.total
                // still counts their elements.
                val capa = Biblioteca.capa(id) ?: continue
                val e = Estadisticas.medidas(capa, ix)
                area += e.areaHa; largo += e.longitudM
            }
            // Cantidad, área y longitud.
            val partes = mutableListOf(Idiomas.conValores("%s elegido(s) en %s capa(s)", sel.total, sel.porCapa.size))
            // Locale.US fixes the comma grouping and the decimal point. For example, 1500 m shows
            // as "1.50 km" and 850 m as "850 m".
            if (area > 0) partes += "%,.2f ha".format(Locale.US, area)
            if (largo > 0) partes += if (largo >= 1000) "%,.2f km".format(Locale.US, largo / 1000)
                else "%,.0f m".format(Locale.US, largo)
            rotuloElegidos.text = partes.joinToString("  ·  ")
        }
        barraElegidos.isVisible = hay
        // Recoloca los flotantes con el texto nuevo.
        if (::espacio.isInitialized) espacio.doLayout()
        barraElegidos.revalidate(); barraElegidos.repaint()
    }

    /** Del valor del deslizador (0..1000) al porcentaje de zoom, de 5 % a 2400 %, en
     *  escala logarítmica; valorDe es la inversa. */
    private fun porcentajeDe(v: Int) = 5.0 * Math.pow(24.0 * 20, v / 1000.0)
    /**
     * Inverse of porcentajeDe, truncated and clamped to 0..1000. For example, 100 % gives log(20)
     * / log(480) × 1000 ≈ 485, and porcentajeDe(485) ≈ 99.9 %, so a round trip can land just below
     * the starting value.
     */
    private fun valorDe(pct: Double) = (Math.log(pct / 5.0) / Math.log(24.0 * 20) * 1000).toInt().coerceIn(0, 1000)

    private fun refrescarZoom() {
        val pct = lienzo.porcentaje()
        zoomTexto.text = "$pct %"
        // moviendoDeslizador is true only while the slider is set from here, which marks this
        // change as coming from the canvas zoom rather than from the user.
        moviendoDeslizador = true
        zoomDeslizador.value = valorDe(pct.toDouble())
        moviendoDeslizador = false
    }

}
