/*
 * Forwards each given text unchanged to the module's informar call.
 */
package com.belleno.escritorio.cartostudio.ui

private class InformarPaleta1(
    private val modulo: ModuloCartoStudio,
) : (String) -> Unit {
    override fun invoke(texto: String) {
        modulo.informar(texto)
    }
}
