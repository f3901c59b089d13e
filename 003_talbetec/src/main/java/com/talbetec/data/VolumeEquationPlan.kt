package com.talbetec.data

import com.talbetec.data.squareplot.SquareTreeRecord

/**
 * Asignación de ecuaciones de volumen a los árboles de una parcela.
 *
 * Una ecuación se amarra por ESPECIE (nombre cientifico o código), así que
 * hace falta saber qué especies hay en la parcela y cuántos árboles caen
 * bajo cada una.
 *
 * Todo son funciones puras sobre listas de árboles: sin Android, sin estado.
 */
object VolumeEquationPlan {

    /** Clave estable para agrupar: código si existe, si no nombre, en mayúsculas. */
    fun claveEspecie(codigo: String, nombre: String): String =
        listOf(codigo, nombre).firstOrNull { it.isNotBlank() }?.trim()?.uppercase().orEmpty()

    /** Un grupo de especies tal como aparece en la parcela. */
    data class EspeciePresente(
        val clave: String,
        val codigo: String,
        val nombreCientifico: String,
        val arboles: Int,
        val conEcuacion: Int
    ) {
        val etiqueta: String
            get() = when {
                nombreCientifico.isBlank() -> codigo
                codigo.isBlank() -> nombreCientifico
                // This avoids a repeated label: code "ABC" and name "abc" give "abc".
                codigo.equals(nombreCientifico, ignoreCase = true) -> nombreCientifico
                else -> "$codigo · $nombreCientifico"
            }
        // conEcuacion never exceeds arboles, so this means no tree of the species lacks an
        // equation.
        val todosConEcuacion: Boolean get() = conEcuacion == arboles
    }

    /**
     * Trees with a blank key are left out, so the counts can add up to fewer than the list size.
     * Code and name come from the first tree under each key.
     */
    fun especiesDe(arboles: List<SquareTreeRecord>): List<EspeciePresente> =
        arboles.groupBy { claveEspecie(it.speciesCode, it.speciesName) }
            .filterKeys { it.isNotBlank() }
            .map { (clave, del) ->
                val primero = del.first()
                EspeciePresente(
                    clave = clave,
                    codigo = primero.speciesCode,
                    nombreCientifico = primero.speciesName,
                    arboles = del.size,
                    conEcuacion = del.count { it.equationSnapshot != null }
                )
            }
            .sortedByDescending { it.arboles }

    /**
     * Ecuaciones realmente en uso en la parcela, agrupadas.
     * @property especies Especies que toman esta ecuación
     */
    data class EcuacionEnUso(
        val snapshot: EquationSnapshot,
        val arboles: Int,
        val especies: List<String>
    ) {
        val alcance: String
            get() = when {
                // This is empty only when no tree in the group has a code or a name.
                especies.isEmpty() -> "todas las especies"
                especies.size == 1 -> especies.first()
                else -> especies.joinToString(", ")
            }
    }

    fun ecuacionesEnUso(arboles: List<SquareTreeRecord>): List<EcuacionEnUso> =
        arboles.filter { it.equationSnapshot != null }
            .groupBy {
                // Misma ecuación = mismo id, fórmula y parámetros
                val s = it.equationSnapshot!!
                // Trees count as one equation only if id, formula and readable parameters all
                // match. The same id with other parameters gives a separate entry.
                Triple(s.equationId, s.formula, s.parametrosLegibles)
            }
            .map { (_, del) ->
                val snapshot = del.first().equationSnapshot!!
                EcuacionEnUso(
                    snapshot = snapshot,
                    arboles = del.size,
                    especies = del.mapNotNull { claveEspecie(it.speciesCode, it.speciesName).ifBlank { null } }
                        .distinct()
                        .sorted()
                )
            }
            .sortedByDescending { it.arboles }

    /** Árboles que aún no tienen ecuación. */
    fun sinEcuacion(arboles: List<SquareTreeRecord>): Int =
        arboles.count { it.equationSnapshot == null }

    /**
     * Asigna [snapshot] a los árboles. Con [especie] en null aplica a todos;
     * con una clave, solo a los de esa especie.
     *
     * @property soloSinEcuacion Si es true, no sobreescribe árboles que ya
     *   tengan una ecuación.
     */
    fun aplicar(
        arboles: List<SquareTreeRecord>,
        snapshot: EquationSnapshot,
        especie: String? = null,
        soloSinEcuacion: Boolean = false
    ): List<SquareTreeRecord> {
        val objetivo = especie?.trim()?.uppercase()
        return arboles.map { arbol ->
            val clave = claveEspecie(arbol.speciesCode, arbol.speciesName)
            // The target is trimmed and uppercased the same way as claveEspecie, so " pin "
            // matches key "PIN". A blank especie gives "", which matches only trees with neither
            // code nor name.
            val leCorresponde = objetivo == null || clave == objetivo
            // The snapshot's especie stores the argument as passed, or "" when null. Volume is
            // cleared so no value computed with the previous equation remains.
            when {
                !leCorresponde -> arbol
                soloSinEcuacion && arbol.equationSnapshot != null -> arbol
                else -> arbol.copy(
                    volumeOverrideM3 = null,
                    equationId = snapshot.equationId,
                    equationSnapshot = snapshot.copy(especieAplicada = especie.orEmpty()),
                    volumeSource = snapshot.sourceTitle
                )
            }
        }
    }

    /** Quita la ecuación, en todos o solo en una especie. */
    fun quitar(arboles: List<SquareTreeRecord>, especie: String? = null): List<SquareTreeRecord> {
        val objetivo = especie?.trim()?.uppercase()
        return arboles.map { arbol ->
            val clave = claveEspecie(arbol.speciesCode, arbol.speciesName)
            // Same matching as aplicar. Volume is left unchanged here.
            val leCorresponde = objetivo == null || clave == objetivo
            if (!leCorresponde) arbol
            else arbol.copy(
                equationId = null,
                equationSnapshot = null,
                volumeSource = null
            )
        }
    }
}
