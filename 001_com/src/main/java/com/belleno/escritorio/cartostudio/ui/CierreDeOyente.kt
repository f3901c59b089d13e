package com.belleno.escritorio.cartostudio.ui

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

// Al cerrar la ventana se quita el oyente del estudio.
class CierreDeOyente(private val estudio: Estudio, private val oyente: (Estudio.Cambio) -> Unit) :
    WindowAdapter() {
    /**
     * Fires only after the window is disposed, not when closing is merely requested.
     */
    override fun windowClosed(e: WindowEvent?) = estudio.dejarDeOir(oyente)
}
