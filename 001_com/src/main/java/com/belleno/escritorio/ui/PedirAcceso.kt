package com.belleno.escritorio.ui

import com.belleno.escritorio.modulos.DialogoDeAcceso
import javax.swing.SwingUtilities

/** Pieza de VentanaPrincipal.abrir; pide el acceso en el hilo de interfaz y espera. */
internal object PedirAcceso : () -> Unit {
    override fun invoke() {
        // invokeAndWait blocks the caller until the dialog returns. Calling it from the event
        // thread throws an Error.
        SwingUtilities.invokeAndWait { DialogoDeAcceso.pedir() }
    }
}
