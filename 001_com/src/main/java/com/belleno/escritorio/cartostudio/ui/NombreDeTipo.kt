/*
 * Returns nombre of the argument; anything but a TipoDeCapa makes the cast throw.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.TipoDeCapa

internal object NombreDeTipo : (Any) -> String {
    override fun invoke(p: Any): String = (p as TipoDeCapa).nombre
}
