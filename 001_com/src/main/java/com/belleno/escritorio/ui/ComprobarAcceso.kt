package com.belleno.escritorio.ui

import com.belleno.escritorio.cuenta.Acceso

/** Pieza de VentanaPrincipal.abrir; dice si hay acceso. */
internal class ComprobarAcceso(
    private val acceso: Acceso,
) : () -> Boolean {
    /**
     * Asks acceso each time it is invoked, so the answer is never cached.
     */
    override fun invoke(): Boolean = acceso.hay()
}
