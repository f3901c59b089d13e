/*
 * Maps a TipoDeTexto to its nombre, for use as a plain function.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.TipoDeTexto

object NombreDeTipoDeTexto : (TipoDeTexto) -> String {
    override fun invoke(it: TipoDeTexto) = it.nombre
}
