/*
 * Returns a library layer's name as-is, with no normalising, typed as CharSequence.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.CapaCarto

internal object NombreDeSitioBase : Function1<CapaCarto,CharSequence> {
	override fun invoke(capa: CapaCarto): CharSequence = capa.nombre
}
