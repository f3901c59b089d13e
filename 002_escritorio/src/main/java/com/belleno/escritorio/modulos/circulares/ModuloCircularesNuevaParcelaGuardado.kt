/*
 * Adds a new plot at the end of the inventory's plot list and leaves trees untouched. No check is
 * made for an existing plot with the same id.
 */
package com.belleno.escritorio.modulos.circulares

import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord

/** Alta de una parcela al final de la lista. */
internal class ModuloCircularesNuevaParcelaGuardado(
    val nueva: CircularMultiPlotRecord,
) : Function1<CircularMultiPlotInventory, CircularMultiPlotInventory> {
    override fun invoke(it: CircularMultiPlotInventory): CircularMultiPlotInventory =
        it.copy(plots = it.plots + nueva)
}
