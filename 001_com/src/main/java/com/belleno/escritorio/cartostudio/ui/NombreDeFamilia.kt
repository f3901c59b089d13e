/*
 * Returns nombre of the argument; anything but a Familia makes the cast throw.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.render.Familia

internal object NombreDeFamilia : (Any) -> String {
    override fun invoke(p: Any): String = (p as Familia).nombre
}
