package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.TemaDeMapa

/** La clave de un tema, para unir las claves en un mensaje. */
internal object ClaveDeTema : (TemaDeMapa) -> CharSequence {
    /**
     * Passed as the `joinToString` transform to list the valid keys in an error.
     */
    override fun invoke(tema: TemaDeMapa): CharSequence = tema.clave
}
