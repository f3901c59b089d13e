package com.belleno.escritorio.datos

import kotlin.collections.Grouping

// La misma agrupación, usada dentro del recorrido por cada censo.
internal class AgrupacionDeCoordenadasLambda(
    private val source: Iterable<List<Any>>,
) : Grouping<List<Any>, List<Any>> {
    override fun sourceIterator() = source.iterator()
    /**
     * The element itself is the key, so equal coordinate lists are grouped together.
     */
    override fun keyOf(element: List<Any>): List<Any> = element
}
