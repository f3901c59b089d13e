/*
 * Wraps a previous comparator and breaks its ties by putting the larger orden first.
 */
package com.belleno.escritorio.cartostudio.render

/** Desempate por orden descendente. */
internal class OrdenDescendente(private val previo: Comparator<DibujanteDeMapa.Peticion>) : Comparator<DibujanteDeMapa.Peticion> {
    override fun compare(a: DibujanteDeMapa.Peticion, b: DibujanteDeMapa.Peticion): Int {
        val c = previo.compare(a, b)
        // When previo ties, orden 5 sorts before orden 2.
        return if (c != 0) c else b.orden.compareTo(a.orden)
    }
}
