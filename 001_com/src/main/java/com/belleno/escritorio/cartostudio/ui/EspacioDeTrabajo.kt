package com.belleno.escritorio.cartostudio.ui

import java.awt.Component
import java.awt.Dimension
import java.awt.Rectangle
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.SwingUtilities

/**
 * El escritorio del editor: la hoja en la capa de abajo y, encima, los cajones
 * de los lados y lo que flota sobre la hoja.
 */
class EspacioDeTrabajo(private val hoja: JComponent) : JLayeredPane() {

    private val cajones = mutableListOf<Cajon>()
    /**
     * Each placement function is re-run on every layout with the current visible area.
     */
    private val flotantes = mutableListOf<Pair<JComponent, (JComponent, Rectangle) -> Rectangle>>()

    /** Avisa cada vez que se recolocan los cajones. */
    var alCambiarCajones: () -> Unit = {}

    init {
        ponerEnCapa(hoja, DEFAULT_LAYER)
    }

    private fun ponerEnCapa(c: JComponent, capa: Int) {
        setLayer(c, capa)
        add(c)
    }

    /** Algo que flota sobre la hoja; [donde] le da su sitio dentro de la parte visible de ella. */
    fun flotante(c: JComponent, donde: (JComponent, Rectangle) -> Rectangle) {
        flotantes += c to donde
        ponerEnCapa(c, MODAL_LAYER)
    }

    fun agregar(c: Cajon) {
        cajones += c
        // New drawers start hidden; only abrir shows them.
        c.isVisible = false
        // A drawer's own changes trigger a full relayout.
        c.alCambiar = { reparto() }
        c.alCerrar = { cerrar(c) }
        ponerEnCapa(c, PALETTE_LAYER)
    }

    /** Abrir un cajón cierra el otro del mismo lado. */
    fun abrir(c: Cajon) {
        cajones.filter { it.lado == c.lado && it != c && it.abierto }
            .forEach { it.abierto = false; it.isVisible = false }
        c.abierto = true
        c.isVisible = true
        reparto()
    }

    fun cerrar(c: Cajon) {
        c.abierto = false; c.isVisible = false; reparto()
    }

    fun alternar(c: Cajon) = if (c.abierto) cerrar(c) else abrir(c)

    /** Despeja el mapa cerrando los cajones flotantes (los fijados se quedan). */
    fun cerrarLosQueFlotan() {
        val flotando = cajones.filter { it.abierto && !it.fijado }
        if (flotando.isEmpty()) return
        flotando.forEach { it.abierto = false; it.isVisible = false }
        reparto()
    }

    fun abiertos(): List<Cajon> = cajones.filter { it.abierto }

    private fun reparto() {
        // doLayout runs now, not only when the queued revalidate does, so listeners see final
        // bounds.
        revalidate(); doLayout(); repaint()
        alCambiarCajones()
    }

    /**
     * Dónde cae la hoja: en lo que dejan libre los cajones fijados que están
     * abiertos. Los que flotan la tapan sin empujarla. Nunca tiene menos de
     * 100 px de ancho.
     */
    fun areaDeLaHoja(): Rectangle {
        // Only the first open pinned drawer on each side counts; abrir keeps at most one open per
        // side.
        val izq = cajones.firstOrNull { it.lado == Cajon.Lado.IZQUIERDA && it.abierto && it.fijado }?.ancho ?: 0
        val der = cajones.firstOrNull { it.lado == Cajon.Lado.DERECHA && it.abierto && it.fijado }?.ancho ?: 0
        // Example: width 900 with 250 px pinned on each side leaves 400; width 500 leaves 0,
        // raised to 100.
        return Rectangle(izq, 0, (width - izq - der).coerceAtLeast(100), height)
    }

    override fun doLayout() {
        val area = areaDeLaHoja()
        hoja.bounds = area

        cajones.forEach { c ->
            if (c.abierto) {
                // Right drawers align to the right edge: width 800 and ancho 250 give x 550.
                val x = if (c.lado == Cajon.Lado.IZQUIERDA) 0 else width - c.ancho
                c.setBounds(x, 0, c.ancho, height)
                c.revalidate()
            }
        }

        // Lo que flota se coloca dentro de la parte de la hoja que no tapan
        // los cajones abiertos sin fijar.
        val visible = Rectangle(area)
        cajones.filter { it.abierto && !it.fijado }.forEach { c ->
            if (c.lado == Cajon.Lado.IZQUIERDA) {
                // A left drawer wider than the sheet's left edge trims the overlap: x 0 and ancho
                // 200 give x 200, width minus 200.
                visible.width -= (c.ancho - visible.x).coerceAtLeast(0)
                visible.x = visible.x.coerceAtLeast(c.ancho)
            } else {
                // A right drawer caps the width so the visible area ends at its left edge.
                visible.width = visible.width.coerceAtMost(width - c.ancho - visible.x)
            }
        }
        flotantes.forEach { (c, donde) -> c.bounds = donde(c, visible) }
    }

    override fun getPreferredSize() = Dimension(800, 600)

    private fun enLaVentana(c: Component?): Window? = SwingUtilities.getWindowAncestor(c)
}
