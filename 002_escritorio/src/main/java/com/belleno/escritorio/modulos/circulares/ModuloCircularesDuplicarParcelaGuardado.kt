/*
 * Appends an already prepared plot copy to the end of the inventory's plot list. The copy is added
 * as given, with no id check.
 */
package com.belleno.escritorio.modulos.circulares

import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord

/** Duplica una parcela al final de la lista. */
internal class ModuloCircularesDuplicarParcelaGuardado(
    val copia: CircularMultiPlotRecord,
) : Function1<CircularMultiPlotInventory, CircularMultiPlotInventory> {
    override fun invoke(it: CircularMultiPlotInventory): CircularMultiPlotInventory =
        it.copy(plots = it.plots + copia)
}
