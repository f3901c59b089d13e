/*
 * Returns a copy of the given Recuadro with only estiloBorde replaced by the style passed at
 * construction.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.EstiloDeBorde
import com.belleno.escritorio.cartostudio.composicion.Recuadro

class EstiloRecuadro(private val b: EstiloDeBorde) : (Recuadro) -> Recuadro {
    override fun invoke(it: Recuadro) = it.copy(estiloBorde = b)
}
