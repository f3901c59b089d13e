package com.belleno.escritorio.automatizacion

import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord
import com.talbetec.data.squareplot.SquareTreeRecord

/**
 * Sustituye o suma los arboles de una parcela.
 *
 * Con `reemplazar` se quitan antes los arboles que ya tenia la parcela; sin el,
 * los nuevos se agregan a los que ya hay.
 */
internal class ReemplazoArbolesInventario(
    private val reemplazar: Boolean,
    private val nuevos: List<SquareTreeRecord>,
    private val p: SquarePlotRecord,
) : (SquarePlotInventory) -> SquarePlotInventory {
    override fun invoke(actual: SquarePlotInventory): SquarePlotInventory {
        // Replacing drops only this plot's trees and keeps every other plot's. Appending keeps
        // duplicates, so the same load twice doubles the trees.
        val conservados =
            if (reemplazar) actual.trees.filterNot { it.plotId == p.id } else actual.trees
        return actual.copy(trees = conservados + nuevos)
    }
}
