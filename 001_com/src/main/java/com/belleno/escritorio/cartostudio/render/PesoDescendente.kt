/*
 * Wraps a previous comparator and breaks its ties by putting the heavier peso first.
 */
package com.belleno.escritorio.cartostudio.render

/** Desempate por peso descendente. */
internal class PesoDescendente(private val previo: Comparator<DibujanteDeMapa.Peticion>) : Comparator<DibujanteDeMapa.Peticion> {
    override fun compare(a: DibujanteDeMapa.Peticion, b: DibujanteDeMapa.Peticion): Int {
        val c = previo.compare(a, b)
        // When previo ties, peso 3.0 sorts before peso 1.0.
        return if (c != 0) c else b.peso.compareTo(a.peso)
    }
}
