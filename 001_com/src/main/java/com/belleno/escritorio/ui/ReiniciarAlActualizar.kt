package com.belleno.escritorio.ui

/** Reinicia VentanaPrincipal tras una actualización. */
internal class ReiniciarAlActualizar(
    private val ventana: VentanaPrincipal,
) : () -> Unit {
    /**
     * This only forwards to reiniciarActualizado and keeps nothing of its own.
     */
    override fun invoke() {
        ventana.reiniciarActualizado()
    }
}
