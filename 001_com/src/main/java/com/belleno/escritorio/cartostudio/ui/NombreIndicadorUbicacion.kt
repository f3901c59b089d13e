/*
 * Maps an IndicadorDeUbicacion to its nombre, for use as a plain function.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.IndicadorDeUbicacion

object NombreIndicadorUbicacion : (IndicadorDeUbicacion) -> String {
    override fun invoke(it: IndicadorDeUbicacion) = it.nombre
}
