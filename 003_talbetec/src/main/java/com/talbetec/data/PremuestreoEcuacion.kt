package com.talbetec.data

import java.util.Locale

/**
 * Regla propia del Premuestreo: todos sus registros deben compartir una sola
 * especie y una sola ecuación de volumen.
 */
object PremuestreoEcuacion {

    const val AUTOMATICA = "__automatica__"

    sealed interface Estado {
        data class Unica(val snapshot: EquationSnapshot?) : Estado {
            val esAutomatica: Boolean get() = identidad(snapshot) == AUTOMATICA
            val nombreVisible: String get() = if (esAutomatica) nombre(null) else nombre(snapshot)
        }

        data class Mezclada(val detalle: List<Uso>) : Estado
        data object SinDatos : Estado
    }

    data class Uso(
        val nombreEcuacion: String,
        val parcelas: List<String>,
    )

    /**
     * A null snapshot and a blank formula share one key, so both count as the automatic equation.
     * Formulas are trimmed and compared case-insensitively.
     */
    private fun identidad(snapshot: EquationSnapshot?): String {
        if (snapshot == null) return AUTOMATICA
        val formula = snapshot.formula.trim().lowercase(Locale.ROOT)
        if (formula.isEmpty()) return AUTOMATICA
        // El orden determinista evita tratar parámetros equivalentes como dos ecuaciones.
        val parametros = snapshot.parametros.toSortedMap().entries.joinToString(",") {
            "${it.key}=${it.value}"
        }
        return "$formula|$parametros"
    }

    private fun nombre(snapshot: EquationSnapshot?): String {
        val display = snapshot?.displayName?.trim().orEmpty()
        if (snapshot != null && display.isNotEmpty()) return display
        return "Ecuación automática de BelleNo"
    }

    fun evaluar(parcelas: List<ParcelaPre>): Estado {
        val usos = linkedMapOf<String, MutableList<String>>()
        val ejemplo = linkedMapOf<String, EquationSnapshot?>()
        parcelas.forEach { parcela ->
            parcela.conteos.forEach { conteo ->
                if (conteo.conteos.any { it > 0 }) {
                    val clave = identidad(conteo.equationSnapshot)
                    usos.getOrPut(clave) { mutableListOf() }.add(parcela.numero.toString())
                    ejemplo.putIfAbsent(clave, conteo.equationSnapshot)
                }
            }
        }
        if (usos.isEmpty()) return Estado.SinDatos
        // The snapshot is the first one seen for the only key. A null here means the automatic
        // equation.
        if (usos.size == 1) return Estado.Unica(ejemplo.values.first())
        return Estado.Mezclada(
            usos.map { (clave, numeros) ->
                Uso(
                    nombreEcuacion = nombre(ejemplo[clave]),
                    parcelas = numeros.distinct().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE },
                )
            }
        )
    }

    /**
     * Especie representativa del inventario completo. Las escrituras equivalentes
     * se agrupan con [IdentidadEspecie].
     */
    fun especieDominante(parcelas: List<ParcelaPre>): String? {
        val escrituras = mutableListOf<String>()
        val arbolesPorEscritura = linkedMapOf<String, Int>()
        parcelas.forEach { parcela ->
            parcela.conteos.forEach { conteo ->
                val arboles = conteo.conteos.sum()
                if (arboles > 0) {
                    val especie = conteo.especie.trim()
                    if (especie.isNotEmpty()) {
                        if (especie !in arbolesPorEscritura) escrituras.add(especie)
                        arbolesPorEscritura[especie] = (arbolesPorEscritura[especie] ?: 0) + arboles
                    }
                }
            }
        }
        if (escrituras.isEmpty()) return null
        // First picks the group with the most trees in total, then its spelling with the most
        // trees. Ties go to the spelling seen first.
        return IdentidadEspecie.agrupar(escrituras)
            .maxByOrNull { grupo -> grupo.sumOf { arbolesPorEscritura[it] ?: 0 } }
            ?.maxByOrNull { arbolesPorEscritura[it] ?: 0 }
    }

    data class Unificacion(
        val parcelas: List<ParcelaPre>,
        val especieAplicada: String,
        val especiesDescartadas: List<String>,
    ) {
        /**
         * This reflects species only; an equation change alone leaves it false.
         */
        val huboCambio: Boolean get() = especiesDescartadas.isNotEmpty()
    }

    /**
     * Premuestreo tiene un solo campo y una sola ecuación de volumen.
     *
     * La operación reemplaza toda identificación previa, incluida la de filas con cero
     * árboles, de modo que no queda ninguna especie descartada ni otro snapshot
     * (un snapshot nulo corresponde a la ecuación automática de BelleNo).
     * Si no se indica especie, se usa la especie con más árboles y se informa
     * cualquier cambio mediante [Unificacion.especiesDescartadas].
     */
    fun unificar(
        parcelas: List<ParcelaPre>,
        especie: String? = null,
        snapshot: EquationSnapshot? = null,
    ): Unificacion {
        // A blank species counts as not given. "POO" is used only when no row has trees.
        val elegida = especie?.trim()?.takeIf { it.isNotBlank() }
            ?: especieDominante(parcelas)
            ?: "POO"
        val descartadas = parcelas.asSequence()
            .flatMap { it.conteos.asSequence() }
            .filter { conteo -> conteo.conteos.any { it > 0 } }
            .map { it.especie.trim() }
            .filter { it.isNotBlank() && !IdentidadEspecie.sonLaMisma(it, elegida) }
            .distinct()
            .sorted()
            .toList()
        // The lists are changed in place, so the returned parcelas are the same objects that were
        // passed in.
        parcelas.forEach { parcela ->
            parcela.conteos.replaceAll {
                it.copy(
                    especie = elegida,
                    equationId = snapshot?.equationId,
                    equationSnapshot = snapshot,
                    volumeSource = snapshot?.sourceTitle,
                )
            }
            // Los árboles tipo también adoptan la especie elegida.
            parcela.arbolesTipo.replaceAll { it.copy(especie = elegida) }
        }
        return Unificacion(parcelas, elegida, descartadas)
    }

    fun mensajeDeConflicto(estado: Estado.Mezclada): String {
        val listado = estado.detalle.joinToString("\n") { uso ->
            "• ${uso.nombreEcuacion} — parcela(s) ${uso.parcelas.joinToString(", ")}"
        }
        return "Se detectaron ecuaciones de volumen diferentes entre parcelas. El Premuestreo " +
            "admite una sola especie y una única ecuación para todo el inventario. Unifique la " +
            "ecuación antes de continuar.\n\n$listado"
    }
}
