/*
 * Returns the nombre of a SalidaDeAtlas; any other value, null included, throws.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.SalidaDeAtlas

internal object NombreDeSalida : (Any?) -> String {
    override fun invoke(it: Any?) = (it as SalidaDeAtlas).nombre
}
