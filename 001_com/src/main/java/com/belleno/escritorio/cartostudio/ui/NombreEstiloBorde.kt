/*
 * Maps an EstiloDeBorde to its nombre, for use as a plain function.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.EstiloDeBorde

object NombreEstiloBorde : (EstiloDeBorde) -> String {
    override fun invoke(it: EstiloDeBorde) = it.nombre
}
