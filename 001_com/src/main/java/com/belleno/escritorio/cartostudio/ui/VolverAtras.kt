package com.belleno.escritorio.cartostudio.ui

/** Vuelve a la vista anterior. */
private class VolverAtras(private val vista: VistaDeMapa) : () -> Unit {
    /**
     * Only delegates; the view decides what the previous view is.
     */
    override fun invoke() = vista.volverAtras()
}
