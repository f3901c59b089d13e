package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.registrarError

object ComposicionAutomatica {

    /** Palabras que marcan una capa como base u orientación, no como tema. */
    private val DE_BASE: List<String>

    /** Llama a la serie "el sitio": la capa cuyo nombre dice que define lo que se evalúa.
     *  Si no hay ninguna, toma las dos primeras capas cargadas. */
    fun nombreDeSitio(grupo: List<CapaCarto>): String {
        val principal = grupo.firstOrNull {
            nombreCon(it.nombre, listOf("limite", "lindero", "predio", "perimetro"))
        }
        // Without a matching layer, this joins up to two names, each cut at its last dot and to 24
        // characters, so "rios.shp" gives "rios". The count still uses the whole group.
        val base = principal?.nombre
            ?: grupo.take(2).joinToString(", ") { it.nombre.substringBeforeLast('.').take(24) }
        return Idiomas.conValores("%s (%s capas)", base, grupo.size)
    }

    /** ¿Esta capa es base/orientación? */
    fun esDeBase(capa: CapaCarto): Boolean = nombreCon(capa.nombre, DE_BASE)

    /** Capas de la plantilla dentro de un grupo de capas. */
    fun capasParaLaPlantilla(pl: Plantilla, capas: List<CapaCarto>): List<String> {
        if (pl.requiere.isEmpty()) {
            val base = capas.filter { esDeBase(it) }
            // Sin capas base claras, el mapa se compone con todo.
            return (if (base.isNotEmpty()) base else capas).map { it.id }
        }
        // Theme layers keep their order in capas. Base layers already matched as theme are skipped
        // when appended, so no id repeats.
        val tema = capas.filter { nombreCon(it.nombre, pl.requiere) }
        if (tema.isEmpty()) return emptyList()   // ¿no hay nada de este tema? No hay mapa.
        // Las capas base se añaden tras las del tema.
        return (tema + capas.filter { esDeBase(it) && it !in tema }).map { it.id }
    }

    /**
     * Genera la serie: una composición por plantilla que tenga capas para contar. Cada una
     * lleva el título de su plantilla y las variables dadas. Las que fallan se registran
     * y se omiten.
     */
    fun serie(
        capas: List<CapaCarto>,
        plantillas: List<Plantilla>,
        variables: Map<String, String> = emptyMap()
    ): List<Composicion> = plantillas.mapNotNull { pl ->
        val ids = capasParaLaPlantilla(pl, capas)
        if (ids.isEmpty()) {
            null
        } else {
            // Any exception here is logged and becomes null, which mapNotNull drops, so one
            // failing plantilla doesn't stop the rest of the series.
            runCatching {
                crear(Pedido(ids, pl, variables = variables, titulo = Idiomas.t(pl.nombre))).first
            }.onFailure {
                registrarError("CartoStudio: no se pudo componer ${pl.id} de la serie", it)
            }.getOrNull()
        }
    }
}
