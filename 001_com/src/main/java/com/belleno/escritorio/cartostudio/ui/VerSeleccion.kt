package com.belleno.escritorio.cartostudio.ui

/** Muestra en el mapa la selección actual. */
private class VerSeleccion(private val vista: VistaDeMapa) : () -> Unit {
    /**
     * Only delegates to the view and keeps no state of its own.
     */
    override fun invoke() = vista.verSeleccion()
}
