package com.belleno.escritorio.datos

import kotlin.collections.Grouping

// Agrupa listas de coordenadas usando la lista entera como llave.
internal class AgrupacionDeCoordenadas(
    private val source: Iterable<List<Any>>,
) : Grouping<List<Any>, List<Any>> {
    override fun sourceIterator() = source.iterator()
    /**
     * The whole list is the key, so equal coordinate lists share one group.
     */
    override fun keyOf(element: List<Any>): List<Any> = element
}
