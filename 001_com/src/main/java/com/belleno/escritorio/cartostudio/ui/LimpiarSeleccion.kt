/*
 * Wraps clearing the map view's selection as a no-argument action.
 */
package com.belleno.escritorio.cartostudio.ui

/** Vacía la selección. */
private class LimpiarSeleccion(private val vista: VistaDeMapa) : () -> Unit {
    override fun invoke() = vista.limpiarSeleccion()
}
