package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * `VaciarArbolesCenso()`
 *
 * Quita todos los árboles del inventario activo. Los rodales se
 * quedan donde están. Devuelve cuántos árboles había.
 */
object VaciarArbolesCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inventario = ContextoCenso.inventario(a)
        // This is read before the update, so the result is how many trees were removed, or zero if
        // none were there.
        val cantidad = inventario.arboles.size
        InventariosCenso.actualizar(inventario, VaciarInventario)
        return Valor.de(cantidad)
    }
}
