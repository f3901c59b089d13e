/*
 * Returns nombre of the argument; anything but a GuiaDeEtiqueta makes the cast throw.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.etiquetas.GuiaDeEtiqueta

internal object NombreDeGuia : (Any) -> String {
    override fun invoke(p: Any): String = (p as GuiaDeEtiqueta).nombre
}
