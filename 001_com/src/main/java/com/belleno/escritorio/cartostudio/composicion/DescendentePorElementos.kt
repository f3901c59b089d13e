package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.CapaCarto

/** Desempata el orden previo poniendo antes el grupo con más elementos en total. */
class DescendentePorElementos(private val previo: Comparator<List<CapaCarto>>) :
    Comparator<List<CapaCarto>> {
	override fun compare(a: List<CapaCarto>, b: List<CapaCarto>): Int {
		val porExtension = previo.compare(a, b)
		// Element totals only decide when the previous order ties. For two 3-layer groups with 40
		// and 25 elements, the 40 group comes first.
		if (porExtension != 0) return porExtension
		return b.sumOf { it.elementos.size }.compareTo(a.sumOf { it.elementos.size })
	}
}
