/*
 * Deletes the one captured inventory from InventariosCenso each time it runs as a no-argument
 * action.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso

/** Borra un inventario de [InventariosCenso]. */
internal class BorrarInventario(private val inv: CensoInventario) : () -> Unit {
    override fun invoke() {
        InventariosCenso.borrar(inv)
    }
}
