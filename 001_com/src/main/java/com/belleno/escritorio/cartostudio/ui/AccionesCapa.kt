/*
 * Forwards layer-panel actions to the live ModuloCartoStudio, either opening a dialog on its root
 * window or calling the module directly; the map-view actions switch to the map view first and
 * queue the map-view call for later on the Swing event thread.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.Component

import javax.swing.SwingUtilities

/**
 * Las acciones sobre una capa, sobre el [modulo] vivo: simbología, etiquetas,
 * tabla, propiedades, editar, zoom, ver en vista de mapa y agregar capas.
 */
internal class AccionesCapa(private val modulo: ModuloCartoStudio) : PanelDeCapas.AccionesDeCapa {
    override fun agregarCapas() {
        // Builds the set of layer ids already in the composition so elegirCapas knows which layers
        // are already placed.
        val yaPuestas = modulo.estudio.composicion.capas.map { it.capaId }.toSet()
        // raiz!! throws NullPointerException while the module has no root window; the other dialog
        // actions, except editar, need it too.
        modulo.agregarCapas(DialogosDeCapa.elegirCapas(modulo.raiz!!, yaPuestas))
    }

    override fun simbologia(capaId: String) {
        DialogosDeCapa.simbologia(modulo.raiz!!, modulo.estudio, capaId)
    }

    override fun etiquetas(capaId: String) {
        DialogosDeCapa.etiquetas(modulo.raiz!!, modulo.estudio, capaId)
    }

    override fun tabla(capaId: String) {
        DialogosDeCapa.tabla(modulo.raiz!!, modulo.estudio, capaId)
    }

    override fun propiedades(capaId: String) {
        DialogosDeCapa.propiedades(modulo.raiz!!, capaId, ::informar)
    }

    override fun zoomACapa(capaId: String) {
        modulo.zoomA(capaId)
    }

    override fun editar(capaId: String, ancla: Component, x: Int, y: Int) {
        DialogosDeEdicion.menu(ancla, x, y, modulo.estudio, capaId) { informar(it) }
    }

    override fun verEnVistaDeMapa(capaId: String) {
        modulo.verVistaDeMapa(si = true)
        // Queued with invokeLater so it runs after events already pending, including any the view
        // switch above posted.
        SwingUtilities.invokeLater { modulo.vistaMapa.verCapa(capaId) }
    }

    override fun verElegidos() {
        modulo.verVistaDeMapa(si = true)
        SwingUtilities.invokeLater { modulo.vistaMapa.verSeleccion() }
    }

    override fun informar(texto: String) {
        modulo.informar(texto)
    }
}
