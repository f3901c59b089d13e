/*
 * Maps a TamanoDePapel to its nombre; any other value gets a fixed fallback label.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.TamanoDePapel

internal object NombreDePapel : (Any) -> String {
    override fun invoke(it: Any) =
        (it as? TamanoDePapel)?.nombre
            ?: "El papel de la plantilla o el actual"
}
