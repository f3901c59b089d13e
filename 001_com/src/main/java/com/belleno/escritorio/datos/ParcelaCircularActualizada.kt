package com.belleno.escritorio.datos

import com.talbetec.data.circularmulti.CircularMultiPlotInventory

// Sustituye un inventario circular por el recibido, conservando su id y fecha de creación.
internal class ParcelaCircularActualizada(
    private val inv: CircularMultiPlotInventory,
    private val nombre: String,
) : (CircularMultiPlotInventory) -> CircularMultiPlotInventory {
    /**
     * Only id and createdAtMillis come from the stored inventory, and nombre comes from the
     * constructor; every other field comes from inv.
     */
    override fun invoke(it: CircularMultiPlotInventory) =
        inv.copy(id = it.id, projectId = nombre, createdAtMillis = it.createdAtMillis)
}
