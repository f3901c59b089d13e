package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.InventariosCenso

// Indica si el nombre ya lo usa otro inventario de censo.
internal object ExisteNombreCenso : (String) -> Boolean {
    /**
     * Returns true when the name is taken, so a name is usable only on false.
     */
    override fun invoke(nombre: String) = InventariosCenso.buscar(nombre) != null
}
