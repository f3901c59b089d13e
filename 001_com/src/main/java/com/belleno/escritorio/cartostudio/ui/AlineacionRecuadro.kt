package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.AlineacionH
import com.belleno.escritorio.cartostudio.composicion.Recuadro

private class AlineacionRecuadro(private val a: AlineacionH) : (Recuadro) -> Recuadro {
    /**
     * Sets alineacionEncabezado to the value captured at construction.
     */
    override fun invoke(it: Recuadro) = it.copy(alineacionEncabezado = a)
}
