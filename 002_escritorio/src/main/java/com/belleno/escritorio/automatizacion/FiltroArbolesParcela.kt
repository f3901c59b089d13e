package com.belleno.escritorio.automatizacion

import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord

/** Quita los arboles de una parcela, conservando el orden del resto. */
internal class FiltroArbolesParcela(
    private val p: CircularMultiPlotRecord,
) : (CircularMultiPlotInventory) -> CircularMultiPlotInventory {
    /**
     * Only the plot id is compared, so the trees of other plots keep their relative order.
     */
    override fun invoke(inventario: CircularMultiPlotInventory) =
        inventario.copy(trees = inventario.trees.filterNot { it.plotId == p.id })
}
