package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.InventariosCenso

/** Guarda lo que haya en [InventariosCenso]; [AlmacenCargar] lo vuelve a leer. */
internal object AlmacenGuardar : () -> Unit {
    /**
     * As a plain () -> Unit, it can be passed anywhere a callback is expected.
     */
    override fun invoke() {
        InventariosCenso.guardar()
    }
}
