package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro
import com.belleno.escritorio.cartostudio.render.FuenteMapa

private class FuenteRecuadro(private val fu: FuenteMapa) : (Recuadro) -> Recuadro {
    /**
     * Sets fuenteEncabezado to the FuenteMapa captured at construction.
     */
    override fun invoke(it: Recuadro) = it.copy(fuenteEncabezado = fu)
}
