/*
 * Turns a Recuadro into a copy whose encabezado text is the captured string.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro

private class TextoRecuadro(private val v: String) : (Recuadro) -> Recuadro {
    override fun invoke(it: Recuadro) = it.copy(encabezado = v)
}
