package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro

private class ValorBooleanoRecuadro(private val v: Boolean) : (Recuadro) -> Recuadro {
    /**
     * Despite the general name, this flag only sets rellenar.
     */
    override fun invoke(it: Recuadro) = it.copy(rellenar = v)
}
