/*
 * Sort key: the rank ComposicionAutomatica.rango gives the indexed layer's value.
 */
package com.belleno.escritorio.cartostudio.composicion

internal object RangoDeDibujo : Function1<IndexedValue<CapaEnMapa>,Comparable<*>?> {
	override fun invoke(it: IndexedValue<CapaEnMapa>): Comparable<*>? = ComposicionAutomatica.rango(it.value)
}
