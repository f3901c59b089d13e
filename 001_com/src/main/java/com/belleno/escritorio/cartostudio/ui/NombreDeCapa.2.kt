package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa

/** Nombre legible de una capa. */
private object NombreDeCapa : (CapaEnMapa) -> CharSequence {
    /**
     * Returns the layer's own name as given, with no extra formatting.
     */
    override fun invoke(it: CapaEnMapa): CharSequence = it.nombre()
}
