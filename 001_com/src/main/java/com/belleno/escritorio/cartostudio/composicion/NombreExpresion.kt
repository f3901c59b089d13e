/*
 * Returns a library layer's name after passing it through Expresion.normal, typed as CharSequence.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.etiquetas.Expresion

internal object NombreExpresion : Function1<CapaCarto,CharSequence> {
	override fun invoke(it: CapaCarto): CharSequence = Expresion.normal(it.nombre)
}
