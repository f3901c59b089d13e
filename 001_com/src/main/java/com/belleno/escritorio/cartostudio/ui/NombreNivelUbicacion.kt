/*
 * Maps a NivelDeUbicacion to its nombre, for use as a plain function.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.NivelDeUbicacion

object NombreNivelUbicacion : (NivelDeUbicacion) -> String {
    override fun invoke(it: NivelDeUbicacion) = it.nombre
}
