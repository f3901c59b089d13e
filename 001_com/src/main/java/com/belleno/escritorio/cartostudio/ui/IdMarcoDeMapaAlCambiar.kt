/*
 * Adapts a String callback to take a MarcoDeMapa, passing on only its id.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento

private class IdMarcoDeMapaAlCambiar(private val alCambiar: (String) -> Unit) : (Elemento.MarcoDeMapa) -> Unit {
    override fun invoke(m: Elemento.MarcoDeMapa) = alCambiar(m.id)
}
