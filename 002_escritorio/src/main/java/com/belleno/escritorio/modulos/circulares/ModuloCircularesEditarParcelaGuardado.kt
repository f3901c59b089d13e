/*
 * Replaces each plot whose id equals the edited plot's id, keeping its list position and leaving
 * trees untouched. With no match, the plot list stays the same.
 */
package com.belleno.escritorio.modulos.circulares

import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord

/** Guarda la parcela editada (reemplaza por id). */
internal class ModuloCircularesEditarParcelaGuardado(
    val editada: CircularMultiPlotRecord,
) : Function1<CircularMultiPlotInventory, CircularMultiPlotInventory> {
    override fun invoke(actual: CircularMultiPlotInventory): CircularMultiPlotInventory =
        actual.copy(plots = actual.plots.map { if (it.id == editada.id) editada else it })
}
