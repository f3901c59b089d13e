/*
 * Opens a composition in the module's studio, then notifies the module that layers have arrived.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Composicion

private class AbrirComposicion(
    private val modulo: ModuloCartoStudio,
) : (Composicion) -> Unit {
    override fun invoke(it: Composicion) {
        modulo.estudio.abrir(it)
        modulo.alLlegarCapas()
    }
}
