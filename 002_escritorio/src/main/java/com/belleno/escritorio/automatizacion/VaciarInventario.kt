package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario

/**
 * Deja un inventario sin un solo árbol; lo demás queda igual.
 */
object VaciarInventario : (CensoInventario) -> CensoInventario {
    /**
     * Only the tree list changes. The rodales and every other field carry over through copy.
     */
    override fun invoke(it: CensoInventario): CensoInventario = it.copy(arboles = emptyList())
}
