package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.ui.SeleccionEnLote

/** Refresca la selección en lote. */
internal class ActualizarLote(private val lote: SeleccionEnLote) : () -> Unit {
    /**
     * Lets the batch-selection refresh be passed around as a plain callback.
     */
    override fun invoke() {
        lote.actualizar()
    }
}
