package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.CapaCarto

/** Ordena los grupos de capas de más a menos capas. */
class TamanoDescendente : Comparator<List<CapaCarto>> {
	/**
	 * Comparing b to a reverses the order, so a group of 5 comes before one of 3.
	 */
	override fun compare(a: List<CapaCarto>, b: List<CapaCarto>): Int = b.size.compareTo(a.size)
}
