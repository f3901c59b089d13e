/*
 * Reads back the census inventories that AlmacenGuardar saved, on each invocation.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.InventariosCenso

internal object AlmacenCargar : () -> Unit {
    override fun invoke() {
        InventariosCenso.cargar()
    }
}
