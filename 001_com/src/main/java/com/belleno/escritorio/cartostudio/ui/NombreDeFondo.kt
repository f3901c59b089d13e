/*
 * Returns nombre of the argument; anything but a FondoDeEtiqueta makes the cast throw.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.etiquetas.FondoDeEtiqueta

internal object NombreDeFondo : (Any) -> String {
    override fun invoke(p: Any): String = (p as FondoDeEtiqueta).nombre
}
