package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.separadorVertical
import java.awt.CardLayout
import java.awt.Point
import java.awt.Rectangle
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

class ModuloCartoStudio : Modulo {

    // --- El estudio ------------------------------------------------------------
    val estudio = Estudio()
    private var raiz: JComponent? = null
    private lateinit var lienzo: Lienzo

    override fun alMostrar() {
        // Sin la raíz armada no hay biblioteca que refrescar.
        if (raiz == null) return
        biblioteca.refrescar()
    }

    // --- Barra flotante junto a la selección (la del usuario: acciones sobre lo elegido)
    private val barraSeleccion = Flotante { refrescarBarraDeSeleccion() }

    /**
     * Arma sobre la selección la barra de acciones, solo si cambió lo elegido:
     * **Propiedades** abre todo el cuadro (fondo, borde, letra, estilo); para un texto,
     * **Editar texto** lo escribe en su sitio (doble clic); para un marco de mapa,
     * **Mover el mapa**; para lo que no es línea, **Estilo del cuadro** y **Fondo**;
     * y al final duplicar, ordenar y borrar.
     */
    private fun armarBarraDeSeleccion() {
        val sel = estudio.elementosSeleccionados
        // Rebuilding is skipped when the same elements are chosen, so the buttons are not
        // recreated on every refresh.
        val clave = sel.joinToString { claveDeElegido(it) }
        if (clave == barraDe) return
        barraDe = clave
        barraSeleccion.removeAll()
        // Null unless exactly one element is chosen, so type-specific buttons only appear for a
        // single selection.
        val e = sel.singleOrNull()
        armarBoton(
            "Propiedades", "datos",
            "Todas las opciones de lo elegido: fondo, borde, letra, estilo",
        ) { espacio.abrir(cajonPropiedades) }
        if (e is Elemento.Texto) {
            armarBoton("Editar texto", "texto", "Escribir en el texto, en su sitio de la hoja (o doble clic)") {
                lienzo.editarTextoEnSitio(e.id)
            }
        }
        if (e is Elemento.MarcoDeMapa) {
            // Mover el mapa es una herramienta: arrastrar dentro del marco.
            armarBoton("Mover el mapa", "mover", "Arrastrar el mapa dentro de su marco; la rueda cambia la escala") {
                estudio.herramienta = Herramienta.MOVER_MAPA
            }
        }
        if (e != null && e !is Elemento.Linea) {
            val estilo = armarBoton(
                "Estilo del cuadro", "rectangulo",
                "Tarjeta con sombra, recuadro doble, placa oscura, degradado",
            ) { c ->
                AccionesDeCuadro.mostrarEstilos(estudio, e, c, 0, c.height) { encoded ->
                    despacho.publicar("estilo:$encoded")
                }
            }
            estilo.icon = IconoConFlecha(estilo.icon)
            // Fondo: un clic y a elegir el color.
            armarBoton("Fondo", "relleno", "Elegir el color de fondo del cuadro") {
                AccionesDeCuadro.elegirFondo(estudio, e, raiz!!)
            }
        }
        barraSeleccion.add(separadorVertical(22))
        armarBotonChico("duplicar", "Duplicar (Ctrl+D)") { estudio.duplicar() }
        armarBotonChico("al_frente", "Traer al frente") { estudio.ordenar(alFrente = true) }
        armarBotonChico("al_fondo", "Enviar al fondo") { estudio.ordenar(alFrente = false) }
        armarBotonChico("borrar", "Eliminar (Supr)") { estudio.borrarSeleccion() }
        barraSeleccion.revalidate()
    }

    /**
     * Muestra la barra solo fuera de la vista de mapa, con algo elegido, con la
     * herramienta de selección y sin un texto en edición.
     */
    private fun refrescarBarraDeSeleccion() {
        val mostrar = !enVistaDeMapa &&
            estudio.seleccion.isNotEmpty() &&
            estudio.herramienta == Herramienta.SELECCIONAR &&
            !lienzo.editandoTexto &&
            (centro.layout as CardLayout).let { true } &&
            // La barra solo aplica a la hoja, no a la vista de mapa ni a la bienvenida.
            estudio.composicion.elementos.isNotEmpty()
        barraSeleccion.isVisible = mostrar
        if (mostrar) espacio.doLayout()
        barraSeleccion.repaint()
    }

    /**
     * La barra flotante va centrada sobre lo elegido en la hoja (o debajo, si arriba no
     * cabe); sin selección visible, en la esquina del área.
     */
    private fun dondeVaLaBarraDeSeleccion(c: JComponent, area: Rectangle): Rectangle {
        val sel = estudio.elementosSeleccionados
        val d = c.preferredSize
        // Screen conversion only makes sense once the canvas has a size; otherwise the bar falls
        // back to the area's corner.
        if (sel.isNotEmpty() && (lienzo.isShowing || lienzo.width > 0)) {
            // The union of every chosen rect, e.g. (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
            val r = Rectangle2D.Double().apply {
                setRect(sel.first().rect)
                sel.drop(1).forEach { add(it.rect) }
            }
            val a = lienzo.aPantalla(r.minX, r.minY)
            val b = lienzo.aPantalla(r.maxX, r.maxY)
            val arriba = SwingUtilities.convertPoint(lienzo, Point(a.x.toInt(), a.y.toInt()), espacio)
            val abajo = SwingUtilities.convertPoint(lienzo, Point(b.x.toInt(), b.y.toInt()), espacio)
            // The bar tries 30 px above the top of the selection; if that falls above the area's 4
            // px margin, it goes 14 px below the bottom edge instead.
            var y = arriba.y - d.height - 30
            if (y < area.y + 4) y = abajo.y + 14
            // Both bounds are clamped to at least area.y + 4 so that coerceIn never gets a maximum
            // below its minimum, which would throw when the area is shorter than the bar plus its
            // 70 px bottom margin.
            y = y.coerceIn(area.y + 4, (area.y + area.height - d.height - 70).coerceAtLeast(area.y + 4))
            // The bar is centered on the selection, e.g. left 100, right 300 and width 80 give x =
            // 160, then clamped the same way as y.
            val x = ((arriba.x + abajo.x) / 2 - d.width / 2)
                .coerceIn(area.x + 4, (area.x + area.width - d.width - 4).coerceAtLeast(area.x + 4))
            return Rectangle(x, y, d.width, d.height)
        }
        return Rectangle(area.x, area.y, d.width, d.height)
    }

    // --- El centro (cartas: bienvenida, hoja, vista de mapa) --------------------
    private val centro = JPanel(CardLayout())
    internal lateinit var biblioteca: PanelBiblioteca
        private set

    // --- El espacio de trabajo escamoteable (cajones: Biblioteca, Capas, Propiedades)
    private lateinit var espacio: EspacioDeTrabajo
    private lateinit var cajonCapas: Cajon
    private lateinit var cajonBiblioteca: Cajon
    private lateinit var cajonPropiedades: Cajon
    private lateinit var cajonAutomatizar: Cajon
    private lateinit var ventanaAutomatizar: VentanaDeAutomatizacion

    // --- La barra de zoom ------------------------------------------------------
    private var barraZoom: JComponent? = null

    /** Abre un cajón por su clave desde la barra de acciones (incluye Automatizar). */
    internal fun abrirCajon(clave: String) {
        // Automatizar opens a floating window rather than a drawer; an unknown key opens nothing.
        if (clave == cajonAutomatizar.clave) abrirAutomatizar()
        else listOf(cajonCapas, cajonBiblioteca, cajonPropiedades)
            .firstOrNull { it.clave == clave }?.let { espacio.abrir(it) }
    }

    /** Abre la ventana flotante de Automatizar, anclada al módulo. */
    internal fun abrirAutomatizar() = ventanaAutomatizar.abrir(raiz)
    internal fun ventanaDeAutomatizacion(): VentanaDeAutomatizacion = ventanaAutomatizar

    /** La vista de mapa; falla si todavía no se armó. */
    internal fun vistaDeMapa(): VistaDeMapa = vistaMapa
    private lateinit var vistaMapa: VistaDeMapa
    private var barraVista: JComponent? = null

    /** Clave de la selección para la que se armó la barra de selección. */
    private var barraDe: String? = null

    /** La paleta de herramientas de la vista de mapa. */
    private val paletaVista = Flotante {}
    private var enVistaDeMapa = false

    /** Lo que toca mostrar: la vista de mapa, la bienvenida (hoja vacía) o la hoja. */
    private fun mostrarLoQueToca() {
        val c = estudio.composicion
        // The map view wins over everything; an empty composition shows the welcome card instead
        // of the sheet.
        val carta = if (enVistaDeMapa) "vistaMapa" else if (c.elementos.isEmpty()) "bienvenida" else "hoja"
        (centro.layout as CardLayout).show(centro, carta)
        // The zoom bar only makes sense on the sheet, so it is hidden on the welcome and in the
        // map view.
        barraZoom?.isVisible = !enVistaDeMapa && c.elementos.isNotEmpty()
        barraVista?.isVisible = enVistaDeMapa
        paletaVista.isVisible = enVistaDeMapa
        refrescarBarraDeElegidos()
        // This can run before the workspace is built; the check avoids touching an uninitialized
        // lateinit.
        if (::espacio.isInitialized) {
            refrescarBarraDeSeleccion()
            espacio.doLayout()
        }
    }
}
