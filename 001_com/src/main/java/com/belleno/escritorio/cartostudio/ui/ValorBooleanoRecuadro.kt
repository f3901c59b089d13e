package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro

private class ValorBooleanoRecuadro(private val v: Boolean) : (Recuadro) -> Recuadro {
    /**
     * Despite the general name, this flag only sets sombra.
     */
    override fun invoke(it: Recuadro) = it.copy(sombra = v)
}
