/*
 * Returns a function over a circular multi-plot inventory that produces a copy whose tree list
 * keeps the existing trees and appends `nuevos` at the end.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord
import com.talbetec.data.squareplot.SquareTreeRecord

/**
 * Agrega arboles nuevos al inventario; con [reemplazar] antes quita los que ya
 * tenia la parcela.
 */
internal class ArbolesNuevosCircular(
        private val reemplazar: Boolean,
        private val nuevos: List<SquareTreeRecord>,
        private val p: CircularMultiPlotRecord,
) : (CircularMultiPlotInventory) -> CircularMultiPlotInventory {
    override fun invoke(actual: CircularMultiPlotInventory): CircularMultiPlotInventory {
        // With `reemplazar` false, trees already under `p.id` stay, so the plot ends up holding
        // both old and new trees.
        val conservados =
            if (reemplazar) actual.trees.filterNot { it.plotId == p.id } else actual.trees
        return actual.copy(trees = conservados + nuevos)
    }
}
