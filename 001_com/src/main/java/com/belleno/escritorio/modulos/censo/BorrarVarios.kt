package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso

/** Borra uno a uno los inventarios de [cuales]. */
internal class BorrarVarios(private val cuales: List<CensoInventario>) : () -> Unit {
    /**
     * Deletes in list order, and an empty list does nothing. If one deletion throws, the rest are
     * skipped.
     */
    override fun invoke() = cuales.forEach { InventariosCenso.borrar(it) }
}
