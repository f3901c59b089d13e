package com.belleno.escritorio.automatizacion

import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord

/** Quita del inventario los arboles de la parcela `p`. */
internal class BorradoArbolesParcela(
    private val p: SquarePlotRecord,
) : (SquarePlotInventory) -> SquarePlotInventory {
    /**
     * Only trees whose plotId matches are removed; plots and other trees stay.
     */
    override fun invoke(inventario: SquarePlotInventory) =
        inventario.copy(trees = inventario.trees.filterNot { it.plotId == p.id })
}
