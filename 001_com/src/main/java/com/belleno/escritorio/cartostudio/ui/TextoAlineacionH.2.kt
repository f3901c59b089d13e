package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.AlineacionH

object TextoAlineacionH : (AlineacionH) -> String {
    /**
     * Exhaustive when: a new alignment value won't compile until labelled.
     */
    override fun invoke(it: AlineacionH) = when (it) {
        AlineacionH.IZQUIERDA -> "Izquierda"
        AlineacionH.CENTRO -> "Centrada"
        AlineacionH.DERECHA -> "Derecha"
    }
}
