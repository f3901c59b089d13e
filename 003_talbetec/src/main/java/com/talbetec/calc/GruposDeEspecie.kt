package com.talbetec.calc

object GruposDeEspecie {

    /** Mínimo de árboles para ajustar una especie por separado. */
    const val MINIMO_POR_ESPECIE = 4

    /**
     * Trees with both code and name blank share the empty key and form a single group.
     */
    fun agrupar(arboles: List<ArbolSeccionado>): List<GrupoDeEspecie> =
        // Se agrupa por código (o por nombre si falta el código), sin distinguir mayúsculas.
        arboles.groupBy { it.codigoEspecie.trim().ifBlank { it.especie.trim() }.lowercase() }
            .map { (_, delGrupo) ->
                val codigo = delGrupo.first().codigoEspecie.trim()
                // Nombre del primer árbol; si falta, su código.
                val nombre = delGrupo.first().especie.trim()
                    .ifBlank { delGrupo.first().codigoEspecie.trim() }
                    .ifBlank { "Sin especie" }
                // When the key came from the name, codigo stays blank.
                GrupoDeEspecie(codigo = codigo, nombre = nombre, arboles = delGrupo)
            }
            .sortedByDescending { it.n }

    /** ¿Tiene sentido separar por especie? Solo si al menos dos especies llegan al mínimo. */
    fun conviene(grupos: List<GrupoDeEspecie>): Boolean =
        grupos.count { it.n >= MINIMO_POR_ESPECIE } >= 2

    /** Los grupos con al menos el mínimo de árboles. */
    fun ajustables(grupos: List<GrupoDeEspecie>): List<GrupoDeEspecie> =
        grupos.filter { it.n >= MINIMO_POR_ESPECIE }
}
