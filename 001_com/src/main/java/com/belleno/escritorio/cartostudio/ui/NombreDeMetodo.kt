/*
 * Returns nombre of the argument; anything but a MetodoDeClases makes the cast throw.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.simbologia.MetodoDeClases

internal object NombreDeMetodo : (Any) -> String {
    override fun invoke(p: Any): String = (p as MetodoDeClases).nombre
}
