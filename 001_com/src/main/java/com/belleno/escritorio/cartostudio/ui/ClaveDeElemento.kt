package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento

/** Clave de un elemento (id + clase). */
private object ClaveDeElemento : (Elemento) -> CharSequence {
    /**
     * An element with id 7 and class X yields "7:X".
     */
    override fun invoke(it: Elemento): CharSequence = "${it.id}:${it.clase}"
}
