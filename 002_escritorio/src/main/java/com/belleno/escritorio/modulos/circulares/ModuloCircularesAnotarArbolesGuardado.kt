package com.belleno.escritorio.modulos.circulares

import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord
import com.talbetec.data.squareplot.SquareTreeRecord

/** Anota un lote de árboles: sustituye todos los de esa parcela por la lista capturada. */
internal class ModuloCircularesAnotarArbolesGuardado(
    val nuevos: List<SquareTreeRecord>,
    val p: CircularMultiPlotRecord,
) : Function1<CircularMultiPlotInventory, CircularMultiPlotInventory> {
    /**
     * Old trees of this plot are removed first, so saving twice replaces rather than duplicates.
     * An empty list leaves the plot treeless.
     */
    override fun invoke(actual: CircularMultiPlotInventory): CircularMultiPlotInventory =
        actual.copy(trees = actual.trees.filterNot { it.plotId == p.id } + nuevos)
}
