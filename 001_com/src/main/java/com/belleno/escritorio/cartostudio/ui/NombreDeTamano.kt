/*
 * Returns the nombre of a TamanoDePapel; any other value, null included, throws.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.TamanoDePapel

internal object NombreDeTamano : (Any?) -> String {
    override fun invoke(it: Any?) = (it as TamanoDePapel).nombre
}
