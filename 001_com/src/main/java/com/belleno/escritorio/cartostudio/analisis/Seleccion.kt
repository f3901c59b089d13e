package com.belleno.escritorio.cartostudio.analisis

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto

/**
 * Selección activa: por `capaId`, el conjunto de índices de geometría seleccionados. Las imágenes raster no
 * participan, así que aquí solo entran vectoriales.
 */
data class Seleccion(val porCapa: Map<String, Set<Int>> = emptyMap()) {

    /**
     * Also true when the map holds only empty sets, not just when it has no keys.
     */
    val vacia: Boolean get() = porCapa.values.all { it.isEmpty() }
    val total: Int get() = porCapa.values.sumOf { it.size }
    fun de(capaId: String): Set<Int> = porCapa[capaId] ?: emptySet()
    fun contiene(capaId: String, indice: Int): Boolean = indice in de(capaId)

    /**
     * Aplica [nueva] sobre la selección actual según el [modo].
     */
    fun con(nueva: Map<String, Set<Int>>, modo: Modo): Seleccion = when (modo) {
        // Empty sets are always dropped in every mode, so every stored layer has at least one
        // index.
        Modo.NUEVA -> Seleccion(nueva.filterValues { it.isNotEmpty() })
        Modo.ANADIR -> Seleccion(
            (porCapa.keys + nueva.keys)
                .associateWith { de(it) + (nueva[it] ?: emptySet()) }
                .filterValues { it.isNotEmpty() },
        )
        // Only layers already selected are visited; ids present only in nueva are ignored.
        Modo.QUITAR -> Seleccion(
            porCapa
                .mapValues { (capaId, actuales) -> actuales - (nueva[capaId] ?: emptySet()) }
                .filterValues { it.isNotEmpty() },
        )
    }

    /** Selección complementaria sobre [capas]: los elementos que NO están seleccionados. */
    fun invertida(capas: List<CapaCarto>): Seleccion = Seleccion(
        capas
            .associate { capa -> capa.id to (capa.elementos.indices.toSet() - de(capa.id)) }
            .filterValues { it.isNotEmpty() },
    )

    /**
     * Quita los índices que ya no existen en su capa y las capas que ya no están en la biblioteca.
     */
    fun depurada(): Seleccion {
        val mapa =
            porCapa.mapNotNull { (capaId, indices) ->
                val n = Biblioteca.capa(capaId)?.elementos?.size ?: return@mapNotNull null
                // With 5 elements, indices 0..4 stay; 7 and -1 are dropped.
                capaId to indices.filter { it in 0 until n }.toSet()
            }.filter { it.second.isNotEmpty() }
                .toMap()
        return Seleccion(mapa)
    }

    enum class Modo { NUEVA, ANADIR, QUITAR }
}
