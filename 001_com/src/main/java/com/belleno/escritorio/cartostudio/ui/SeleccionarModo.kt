/*
 * Marks as selected the switch mapped to the map view's current mode, and does nothing when that
 * mode has no switch.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Interruptor

private class SeleccionarModo(
    private val todos: Map<VistaDeMapa.Modo, Interruptor>,
    private val modulo: ModuloCartoStudio,
) : () -> Unit {
    override fun invoke() {
        val mapa = modulo.vistaMapa
        todos[mapa.modo]?.isSelected = true
    }
}
