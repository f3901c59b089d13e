/*
 * Proposes import mappings by looking at what spreadsheet columns contain. `columnas` builds a
 * `Perfil` for each unlinked column from the raw rows and turns header and value-range checks into
 * scored `Candidato` records. It then settles DAP-versus-height conflicts and picks the best
 * scores greedily, so that each field and each column is used at most once. `unidades` and
 * `unidadDelDiametro` look at columns that are already linked to DAP or height and suggest a scale
 * conversion, based on the header or on the median value. Every profile is rebuilt from
 * `filasCrudas` on each call, and no mutable state is kept between calls.
 */
package com.talbetec.data.importer

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs

/**
 * Sugerencias a partir del CONTENIDO de las columnas: qué columna libre parece
 * corresponder a cada campo sin enlace, y qué conversión de unidades parecen
 * necesitar los enlaces que ya existen.
 */
object SugerenciasDeContenido {

    /** Una columna propuesta para un campo, con el [motivo] de la propuesta. */
    data class Columna(
        val campo: ImportField,
        val columna: Int,
        val encabezado: String,
        val motivo: String,
    )

    /** Una conversión de unidades propuesta para un campo, con su [motivo]. */
    data class Unidad(
        val campo: ImportField,
        val conversion: ImportText.Conversion,
        val motivo: String,
    )

    /** Columnas candidatas por CONTENIDO, una por campo, con su motivo. */
    fun columnas(analisis: AnalisisImportacion): List<Columna> {
        /**
         * Only fields without a link can receive a proposal, so when every schema field is linked
         * there is nothing to do.
         */
        val libres = analisis.esquema.campos.filter { it !in analisis.enlaces }.toSet()
        if (libres.isEmpty()) return emptyList()
        val usadas = analisis.enlaces.values.map { it.columna }.toSet()
        /**
         * The width is the larger of the longest raw row and the header count, so that columns
         * past the headers are profiled too; cells missing from short rows read as empty strings.
         */
        val anchura = maxOf(analisis.filasCrudas.maxOfOrNull { it.size } ?: 0, analisis.region.encabezados.size)
        val perfiles = (0 until anchura).filter { it !in usadas }
            .map { Perfil(it, analisis.filasCrudas.map { f -> f.getOrElse(it) { "" } }) }

        /**
         * If any of the species-name fields in `NOMBRES` is already linked, the guess of a
         * free-text species column is skipped.
         */
        val especieAsignada = NOMBRES.any { it in analisis.enlaces }
        val cand = mutableListOf<Candidato>()
        for (p in perfiles) {
            val encab = analisis.region.encabezados.getOrElse(p.columna) { "" }
            // A circumference header scores 95, above any range-based DAP score, which is at most
            // 85 after the bonus. The `puntaje < 95` filters below also keep it out of the
            // DAP/height tie-break.
            if (ImportField.DAP in libres && esCircunferencia(encab) && p.esNumerica) {
                cand += Candidato(
                    ImportField.DAP, p, 95,
                    "el encabezado «${encab.trim()}» parece una circunferencia a " +
                        "la altura del pecho: el diámetro es la circunferencia " +
                        "dividida entre pi. Si es la corta anual permisible de un " +
                        "plan de manejo, no la asignes",
                )
            }
            if (!p.esNumerica) {
                if (p.esTexto) {
                    // The column counts as species-like when at most half of its filled cells are
                    // distinct (at least 1 is allowed) and their mean length is 40 or less; for
                    // example, 10 filled rows with 4 distinct names pass because 4 ≤ 5.
                    if (!especieAsignada && ImportField.ESPECIE in libres &&
                        p.distintos <= maxOf(1, p.llenos.size / 2) &&
                        p.llenos.map { it.length }.average() <= 40
                    ) cand += Candidato(
                        ImportField.ESPECIE, p, 55,
                        "es texto corto que se repite: ${p.distintos} valores " +
                            "distintos, como las especies",
                    )
                    // A stratum needs 2 to 8 distinct values across at least 5 filled cells; its
                    // score of 40 is compared with the 50 cutoff used in the selection below.
                    if (ImportField.ESTRATO in libres && p.distintos in 2..8 && p.llenos.size >= 5)
                        cand += Candidato(
                            ImportField.ESTRATO, p, 40,
                            "tiene pocos valores distintos (${p.distintos}), como los estratos",
                        )
                }
                // Non-numeric columns stop here, and that includes mixed columns that are neither
                // numeric nor text.
                continue
            }
            // The statistics are null only when no cell parsed as a finite number.
            val m = p.mediana ?: continue
            val mn = p.minimo ?: continue
            val mx = p.maximo ?: continue
            // When fewer than half of the values are whole numbers, which is typical of decimal
            // diameters, the score is 75; otherwise it is 65.
            if (ImportField.DAP in libres && mn > 0 && m in 3.0..200.0 && mx <= 2000)
                cand += Candidato(
                    ImportField.DAP, p, if (p.fraccionEnteros < 0.5) 75 else 65,
                    "sus valores van de ${num(mn)} a ${num(mx)} con mediana ${num(m)}, " +
                        "lo esperable de un diámetro en centímetros",
                )
            if (ImportField.ALTURA in libres && mn >= 0 && m in 1.3..50.0 && mx <= 80)
                cand += Candidato(
                    ImportField.ALTURA, p, 60,
                    "sus valores van de ${num(mn)} a ${num(mx)} con mediana ${num(m)}, " +
                        "lo esperable de una altura en metros",
                )
            // A plot column needs at least 95% whole numbers, a minimum of 1 or more, and at most
            // a third of the filled cells distinct; for example, 30 trees in 10 plots pass.
            if (ImportField.PARCELA in libres && p.fraccionEnteros >= 0.95 &&
                mn >= 1 && p.distintos <= maxOf(1, p.llenos.size / 3)
            ) cand += Candidato(
                ImportField.PARCELA, p, 62,
                "son números enteros que se repiten: ${p.distintos} valores " +
                    "distintos en ${p.llenos.size} filas, como el número de parcela " +
                    "de cada árbol",
            )
            // The distinct values must reach 90% of the filled cells, truncated: with 25 filled
            // cells, at least 22 must be distinct.
            if (ImportField.NUMERO_ARBOL in libres && p.fraccionEnteros >= 0.95 &&
                mn >= 0 && p.distintos >= (p.llenos.size * 0.9).toInt()
            ) cand += Candidato(
                ImportField.NUMERO_ARBOL, p, 55,
                "son números enteros casi sin repetir, como la numeración de " +
                    "los árboles",
            )
            // Easting and northing are judged only by the median, with no check on the minimum or
            // maximum.
            if (ImportField.X in libres && m in 100_000.0..900_000.0)
                cand += Candidato(
                    ImportField.X, p, 60,
                    "sus valores son los de una coordenada este en metros (UTM)",
                )
            if (ImportField.Y in libres && m in 1_000_000.0..10_000_000.0)
                cand += Candidato(
                    ImportField.Y, p, 60,
                    "sus valores son los de una coordenada norte en metros (UTM)",
                )
        }

        // DAP vs ALTURA, mismo rango: gana el de valores mayores.
        val daps = cand.filter { it.campo == ImportField.DAP && it.puntaje < 95 }
        /**
         * The column with the greatest median among the DAP (below 95) and height proposals wins.
         * Its DAP candidate gains 10 and its height candidate loses 20. For example, a column with
         * median 25 holding DAP 65 and height 60 ends with DAP 75 and height 40, so its height
         * proposal falls below the cutoff.
         */
        val alts = cand.filter { it.campo == ImportField.ALTURA }
        if (daps.isNotEmpty() && alts.isNotEmpty()) {
            val ganadora = (daps.map { it.perfil } + alts.map { it.perfil })
                .distinct().sortedByDescending { it.mediana ?: 0.0 }.first().columna
            cand.replaceAll {
                when {
                    it.campo == ImportField.DAP && it.puntaje < 95 && it.perfil.columna == ganadora ->
                        Candidato(
                            it.campo, it.perfil, it.puntaje + 10,
                            it.motivo +
                                "; es la de valores mayores, como suele ser el DAP " +
                                "frente a la altura",
                        )
                    it.campo == ImportField.ALTURA && it.perfil.columna == ganadora ->
                        Candidato(it.campo, it.perfil, it.puntaje - 20, it.motivo)
                    else -> it
                }
            }
        }

        /**
         * The selection is greedy: candidates below 50 are dropped, the rest are ordered by score
         * and then by leftmost column, and any candidate whose field or column is already taken is
         * skipped.
         */
        val out = mutableListOf<Columna>()
        val campos = mutableSetOf<ImportField>()
        val cols = mutableSetOf<Int>()
        for (c in cand.filter { it.puntaje >= 50 }
            .sortedWith(compareByDescending<Candidato> { it.puntaje }.thenBy { it.perfil.columna })) {
            if (c.campo in campos || c.perfil.columna in cols) continue
            val encab = analisis.region.encabezados.getOrElse(c.perfil.columna) { "" }
            out += Columna(c.campo, c.perfil.columna, encab, c.motivo)
            campos += c.campo
            cols += c.perfil.columna
        }
        /**
         * Proposals come back in the schema's field order, not in score order.
         */
        return out.sortedBy { analisis.esquema.campos.indexOf(it.campo) }
    }

    /** Unidades propuestas para los enlaces de DAP y altura que ya existen. */
    fun unidades(analisis: AnalisisImportacion): List<Unidad> {
        val out = mutableListOf<Unidad>()
        // The DAP link's existing conversion is passed on, so that when one is set only a
        // circumference conversion can still be proposed.
        analisis.enlaces[ImportField.DAP]?.let { enlace ->
            unidadDelDiametro(analisis, enlace.columna, enlace.encabezado, enlace.conversion)?.let { out += it }
        }
        analisis.enlaces[ImportField.ALTURA]?.let { enlace ->
            if (enlace.conversion == null) {
                val col = enlace.columna
                val p = Perfil(col, analisis.filasCrudas.map { it.getOrElse(col) { "" } })
                val m = p.mediana
                // Una mediana de alturas entre 130 y 6000 parece estar en centímetros.
                if (p.esNumerica && m != null && m in 130.0..6000.0) out += Unidad(
                    ImportField.ALTURA, ImportText.Conversion(0.01, "cm → m (÷100)"),
                    "la mediana de las alturas es ${num(m)}: parecen centímetros, no metros",
                )
            }
        }
        return out
    }

    /**
     * Conversión propuesta para el diámetro según el encabezado y la lectura
     * CRUDA de su columna. Si ya hay una conversión [declarada], solo se
     * propone la de circunferencia.
     */
    fun unidadDelDiametro(
        analisis: AnalisisImportacion,
        columna: Int,
        encabezado: String,
        declarada: ImportText.Conversion? = null,
    ): Unidad? {
        // The header check comes before the `declarada` check, so a circumference header yields ÷π
        // even when a conversion already exists.
        if (esCircunferencia(encabezado)) return Unidad(
            ImportField.DAP,
            ImportText.Conversion(1.0 / PI, "circunferencia → diámetro (÷π)"),
            "el encabezado «${encabezado.trim()}» es una circunferencia",
        )
        if (declarada != null) return null
        val p = Perfil(columna, analisis.filasCrudas.map { it.getOrElse(columna) { "" } })
        // A column with no parseable numbers has no median and gives no proposal.
        val m = p.mediana ?: return null
        if (!p.esNumerica) return null
        return when {
            // Mediana de 150–2500: los diámetros parecen estar en milímetros.
            m in 150.0..2500.0 -> Unidad(
                ImportField.DAP, ImportText.Conversion(0.1, "mm → cm (÷10)"),
                "la mediana de los diámetros es ${num(m)}: parecen milímetros, " +
                    "no centímetros",
            )
            // Metres are assumed when the median is below 1.5 and fewer than 20% of the values are
            // whole numbers, as with a median of 0.35.
            m < 1.5 && p.fraccionEnteros < 0.2 -> Unidad(
                ImportField.DAP, ImportText.Conversion(100.0, "m → cm (×100)"),
                "la mediana de los diámetros es ${num(m)}: parecen metros, no centímetros",
            )
            else -> null
        }
    }

    // ── Perfil de una columna ────────────────────────────────────────────────

    private class Perfil(val columna: Int, crudos: List<String>) {
        /**
         * Cells are trimmed before `ImportText.esAusente` drops the absent ones, and every later
         * statistic works only on these filled cells.
         */
        val llenos: List<String> = crudos.map { it.trim() }.filterNot(ImportText::esAusente)
        val numeros: List<Double> = llenos.mapNotNull(ImportText::numero).filter { it.isFinite() }
        val fraccionNumerica: Double =
            if (llenos.isEmpty()) 0.0 else numeros.size.toDouble() / llenos.size
        val ordenados: List<Double> = numeros.sorted()
        /**
         * With an even count this takes the upper middle element: for [1, 2, 3, 4] the median is
         * 3.
         */
        val mediana: Double? = ordenados.getOrNull(ordenados.size / 2)
        val minimo: Double? = ordenados.firstOrNull()
        val maximo: Double? = ordenados.lastOrNull()
        val fraccionEnteros: Double =
            if (numeros.isEmpty()) 0.0 else numeros.count { it % 1.0 == 0.0 }.toDouble() / numeros.size
        /**
         * Distinct values are counted on the trimmed text, not on parsed numbers, so "1" and "1.0"
         * count as two values.
         */
        val distintos: Int = llenos.distinct().size
        /**
         * Both flags need at least 3 filled cells, and a numeric fraction strictly between 0.2 and
         * 0.9 is neither numeric nor text.
         */
        val esNumerica: Boolean get() = llenos.size >= 3 && fraccionNumerica >= 0.9
        val esTexto: Boolean get() = llenos.size >= 3 && fraccionNumerica <= 0.2
    }

    /**
     * A scored proposal. Only scores of 50 or more can reach the output, and equal scores are
     * ordered by column index.
     */
    private class Candidato(
        val campo: ImportField,
        val perfil: Perfil,
        val puntaje: Int,
        val motivo: String,
    )

    // Encabezados que nombran una circunferencia en lugar de un diámetro.
    internal fun esCircunferencia(encabezado: String): Boolean {
        /**
         * The header is normalized by `ImportText.normalizar` and then tested against fixed
         * prefixes and two exact names.
         */
        val n = ImportText.normalizar(encabezado)
        return n.startsWith("cap") || n.startsWith("cbh") || n.startsWith("circunferencia") ||
            n.startsWith("circunf") || n.startsWith("perimetro") ||
            n.startsWith("circumference") || n == "c130" || n == "cir"
    }

    private val NOMBRES = setOf(
        ImportField.ESPECIE, ImportField.CODIGO_ESPECIE,
        ImportField.NOMBRE_CIENTIFICO, ImportField.NOMBRE_COMUN,
    )

    /**
     * Whole values below 1e9 print without decimals; all others print with two decimals and a dot,
     * so 12.0 gives "12" and 12.345 gives "12.35".
     */
    private fun num(v: Double): String =
        if (v % 1.0 == 0.0 && abs(v) < 1e9) v.toLong().toString() else "%.2f".format(Locale.US, v)
}
