/*
 * Returns each indexed layer's list position as a comparable sort key.
 */
package com.belleno.escritorio.cartostudio.composicion

internal object IndiceDeDibujo : Function1<IndexedValue<CapaEnMapa>,Comparable<*>?> {
	override fun invoke(it: IndexedValue<CapaEnMapa>): Comparable<*>? = it.index
}
