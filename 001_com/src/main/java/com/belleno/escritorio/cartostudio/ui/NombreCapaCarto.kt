/*
 * Maps a CapaCarto to its nombre, for use as a plain function.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto

object NombreCapaCarto : (CapaCarto) -> String {
    override fun invoke(it: CapaCarto) = it.nombre
}
