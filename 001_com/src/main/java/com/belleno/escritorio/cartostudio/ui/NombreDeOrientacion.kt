/*
 * Names an Orientacion; any other value gets the fixed automatic-orientation label instead of
 * throwing.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Orientacion

internal object NombreDeOrientacion : (Any) -> String {
    override fun invoke(it: Any) = (it as? Orientacion)?.nombre ?: "Automática (la que dé el mapa más grande)"
}
