/*
 * Returns the nombre of a CategoriaDePlantilla; any other value, null included, throws.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.CategoriaDePlantilla

internal object NombreDeCategoria : (Any?) -> String {
    override fun invoke(it: Any?) = (it as CategoriaDePlantilla).nombre
}
