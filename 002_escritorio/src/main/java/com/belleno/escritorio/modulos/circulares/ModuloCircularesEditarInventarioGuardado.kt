/*
 * Replaces the whole circular inventory with the edited one and ignores the current value,
 * including its id.
 */
package com.belleno.escritorio.modulos.circulares

import com.talbetec.data.circularmulti.CircularMultiPlotInventory

/** Sustituye el inventario circular por el editado. */
internal class ModuloCircularesEditarInventarioGuardado(
    val editado: InventarioCircularEditado,
) : Function1<CircularMultiPlotInventory, CircularMultiPlotInventory> {
    override fun invoke(it: CircularMultiPlotInventory): CircularMultiPlotInventory =
        editado.inventario
}
