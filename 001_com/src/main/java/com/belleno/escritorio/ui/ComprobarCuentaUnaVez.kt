/*
 * A stateless singleton no-argument function that just calls Cuenta.comprobarUnaVez when invoked.
 */
package com.belleno.escritorio.ui

import com.belleno.escritorio.cuenta.Cuenta

/** Pieza de VentanaPrincipal.abrir. */
internal object ComprobarCuentaUnaVez : () -> Unit {
    override fun invoke() {
        Cuenta.comprobarUnaVez()
    }
}
