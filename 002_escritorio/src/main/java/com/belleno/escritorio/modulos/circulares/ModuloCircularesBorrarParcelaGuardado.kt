/*
 * Removes one plot from a circular multi-plot inventory, along with every tree whose plotId
 * matches it, and returns a new inventory built with copy.
 */
package com.belleno.escritorio.modulos.circulares

import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord

/** Borra la parcela y sus árboles. */
internal class ModuloCircularesBorrarParcelaGuardado(
    val p: CircularMultiPlotRecord,
) : Function1<CircularMultiPlotInventory, CircularMultiPlotInventory> {
    /**
     * Both filters compare against p.id, so matching trees are dropped even when no plot in the
     * list has that id.
     */
    override fun invoke(actual: CircularMultiPlotInventory): CircularMultiPlotInventory =
        actual.copy(
            plots = actual.plots.filterNot { it.id == p.id },
            trees = actual.trees.filterNot { it.plotId == p.id },
        )
}
