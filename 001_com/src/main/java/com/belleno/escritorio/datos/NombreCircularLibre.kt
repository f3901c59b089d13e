package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.InventariosCirculares

// Indica si el nombre ya lo usa otro inventario circular.
internal object NombreCircularLibre : (String) -> Boolean {
    /**
     * Returns true when the name is already used and false when it is free.
     */
    override fun invoke(nombre: String) = InventariosCirculares.buscar(nombre) != null
}
