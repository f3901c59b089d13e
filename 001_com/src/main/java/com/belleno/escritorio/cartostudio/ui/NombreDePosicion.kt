/*
 * Returns nombre of the argument; anything but a PosicionDeEtiqueta makes the cast throw.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.etiquetas.PosicionDeEtiqueta

internal object NombreDePosicion : (Any) -> String {
    override fun invoke(p: Any): String = (p as PosicionDeEtiqueta).nombre
}
