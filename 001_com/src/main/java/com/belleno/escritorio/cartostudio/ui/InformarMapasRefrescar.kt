/*
 * Passes the text to the module's informar, then refreshes the module's biblioteca.
 */
package com.belleno.escritorio.cartostudio.ui

private class InformarMapasRefrescar(
    private val modulo: ModuloCartoStudio,
) : (String) -> Unit {
    override fun invoke(texto: String) {
        modulo.informar(texto)
        modulo.biblioteca.refrescar()
    }
}
