/*
 * Wraps VentanaPrincipal.desplegarBarra as a no-argument function that always passes true.
 */
package com.belleno.escritorio.ui

/** Pieza de VentanaPrincipal.franja. */
internal class DesplegarBarra(
    private val ventana: VentanaPrincipal,
) : () -> Unit {
    override fun invoke() {
        ventana.desplegarBarra(true)
    }
}
