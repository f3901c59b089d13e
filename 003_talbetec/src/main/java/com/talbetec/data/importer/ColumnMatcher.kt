package com.talbetec.data.importer

import com.talbetec.data.TabularHeaderMatcher

/**
 * Decide qué campo corresponde a cada columna del Excel. Puntúa cada encabezado contra los
 * alias del campo (exactos, débiles o aproximados vía TabularHeaderMatcher) y asigna por
 * EXCLUSIÓN: cada columna a un único campo.
 */
internal object ColumnMatcher {

    /**
     * Piso de confianza para autoseleccionar automático.
     */
    const val UMBRAL_AUTOMATICO = 80

    /**
     * Confianza (0–100) con la que la columna [encabezadoNormalizado] corresponde a [campo].
     * 0 = no se propone. 100 = alias exacto.
     */
    fun confianza(encabezadoNormalizado: String, campo: ImportField): Int {
        // Una columna vacía no es plausible para ningún campo.
        if (encabezadoNormalizado.isBlank()) return 0
        val aliases = ImportAliases.de(campo)
        if (encabezadoNormalizado in aliases) return 100
        // A weak alias scores 35, under the automatic threshold. It is checked before the
        // exact-only rule, so fields that admit only exact aliases still get weak matches.
        if (encabezadoNormalizado in ImportAliases.debilesDe(campo)) return CONFIANZA_DEBIL
        if (campo in ImportAliases.soloExacto) return 0
        // Approximate scores under 80 count as no match, so any approximate match lands between 80
        // and 99.
        val aproximado = TabularHeaderMatcher.bestScore(encabezadoNormalizado, aliases)
            .takeIf { it >= UMBRAL_AUTOMATICO } ?: return 0
        // 99 máx.: un aproximado no puede igualar a una coincidencia inequívoca.
        return aproximado.coerceAtMost(99)
    }

    data class Candidata(val columna: Int, val confianza: Int)

    /**
     * Asigna columnas a campos por EXCLUSIÓN: cada columna queda para un solo campo y cada
     * campo para una sola columna. Se resuelve globalmente por puntaje, así una columna con
     * un alias excelente le gana una ambigua a otro campo en vez de perderlo por orden.
     * Ante empate de puntaje gana la columna más a la izquierda.
     */
    fun asignar(
        encabezadosNormalizados: List<String>,
        campos: Collection<ImportField>,
    ): Map<ImportField, Candidata> {
        data class Celda(val campo: ImportField, val columna: Int, val confianza: Int)

        /**
         * Scores every field against every column and keeps only positive scores. Sorting puts the
         * highest confidence first and, on a tie, the leftmost column.
         */
        val celdas = campos.flatMap { campo ->
            encabezadosNormalizados.mapIndexedNotNull { columna, encabezado ->
                confianza(encabezado, campo).takeIf { it > 0 }?.let { Celda(campo, columna, it) }
            }
        }.sortedWith(compareByDescending<Celda> { it.confianza }.thenBy { it.columna })

        val resultado = linkedMapOf<ImportField, Candidata>()
        val columnasUsadas = mutableSetOf<Int>()
        /**
         * Greedy pass: the first free pair seen is the best one left. Example: field A scores
         * column 0 at 100, and field B scores column 0 at 90 and column 1 at 85. A takes column 0,
         * so B gets column 1.
         */
        for (celda in celdas) {
            if (celda.campo in resultado || celda.columna in columnasUsadas) continue
            resultado[celda.campo] = Candidata(celda.columna, celda.confianza)
            columnasUsadas += celda.columna
        }
        return resultado
    }

    /**
     * Hay ambigüedad si dos columnas proponen el mismo campo con confianza parecida
     * (ambas sobre el umbral y con diferencia menor a [MARGEN_AMBIGUEDAD]).
     */
    fun esAmbiguo(encabezadosNormalizados: List<String>, campo: ImportField): Boolean {
        val puntajes = encabezadosNormalizados
            .map { confianza(it, campo) }
            .filter { it >= UMBRAL_AUTOMATICO }
            .sortedDescending()
        // Example: scores 95 and 91 differ by 4 and count as ambiguous, while 100 and 95 do not.
        // Weak matches are left out.
        return puntajes.size >= 2 && puntajes[0] - puntajes[1] < MARGEN_AMBIGUEDAD
    }

    /** Diferencia mínima entre el mejor y el segundo candidato para NO marcar el campo ambiguo. */
    private const val MARGEN_AMBIGUEDAD = 5

    private const val CONFIANZA_DEBIL = 35
}
