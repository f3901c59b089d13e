package com.belleno.escritorio.modulos.circulares

import com.talbetec.data.circularmulti.CircularMultiPlotInventory

/** Toma el inventario editado conservando el id del actual. */
internal class ModuloCircularesNuevoInventarioGuardado(
    val editado: InventarioCircularEditado,
) : Function1<CircularMultiPlotInventory, CircularMultiPlotInventory> {
    /**
     * Unlike a plain edit, the current id overrides whatever id the edited copy carries.
     */
    override fun invoke(it: CircularMultiPlotInventory): CircularMultiPlotInventory =
        editado.inventario.copy(id = it.id)
}
