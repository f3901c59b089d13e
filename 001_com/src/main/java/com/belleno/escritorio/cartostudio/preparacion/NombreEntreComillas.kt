/*
 * Turns a layer into its name between « and », usable as a function value.
 */
package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto

internal object NombreEntreComillas : (CapaCarto) -> CharSequence {

  override fun invoke(it: CapaCarto): CharSequence = "«${it.nombre}»"
}
