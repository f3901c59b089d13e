package com.belleno.escritorio.cartostudio.ui

/** Abre la automatización del proyecto. */
private class AbrirAutomatizar(private val studio: ModuloCartoStudio) : () -> Unit {
    /**
     * Delegates to the module; holds nothing beyond the module reference.
     */
    override fun invoke() { studio.abrirAutomatizar() }
}
