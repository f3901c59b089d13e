package com.belleno.escritorio.ui

import com.belleno.escritorio.actualizacion.Actualizaciones
import com.belleno.escritorio.cuenta.Cuenta
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Oyente de cierre de VentanaPrincipal. */
internal class VentanaCerrada : WindowAdapter() {
    /**
     * AWT calls this only after the window is disposed, not when closing is merely requested.
     */
    override fun windowClosed(e: WindowEvent) {
        LaVentana.olvidar()
        // Al cerrar se vacian los avisos.
        Idiomas.alCambiarRehacer(null)
        Cuenta.avisarAlCambiar(null)
        Actualizaciones.avisarAlCambiar(null)
    }
}
