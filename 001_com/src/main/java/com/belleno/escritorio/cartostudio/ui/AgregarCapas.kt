/*
 * Reduces a list of layers to their ids and offers those ids to the module for adding.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto

private class AgregarCapas(
    private val modulo: ModuloCartoStudio,
) : (List<CapaCarto>) -> Unit {
    override fun invoke(n: List<CapaCarto>) {
        modulo.ofrecerAgregar(n.map { it.id })
    }
}
