package com.belleno.escritorio.cartostudio.ui

import javax.swing.AbstractButton
import javax.swing.SwingUtilities

/** Pone el nombre del proyecto en su botón, en el siguiente turno de la cola de eventos. */
private class RotularProyecto(private val studio: ModuloCartoStudio, private val proyecto: AbstractButton) : () -> Unit {
    override fun invoke() {
        // Deferred so the label is set after pending events are processed.
        SwingUtilities.invokeLater { studio.barraDeHerramientasRotularProyecto(proyecto) }
    }
}
