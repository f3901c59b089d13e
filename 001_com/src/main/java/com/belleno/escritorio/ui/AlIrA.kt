/*
 * Wraps VentanaPrincipal.irA as a (String) -> Unit, passing each received string unchanged.
 */
package com.belleno.escritorio.ui

/** Pieza de VentanaPrincipal.franja. */
internal class AlIrA(
    private val ventana: VentanaPrincipal,
) : (String) -> Unit {
    override fun invoke(it: String) {
        ventana.irA(it)
    }
}
