package com.talbetec.data

import com.talbetec.calc.CensoEngine
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Copia de la ecuación con la que se censó una parcela: id, fórmula canónica, corteza,
 * diámetro superior, versión del catálogo, fuente y advertencias del catálogo.
 */
data class EquationSnapshot(
    val equationId: String,
    val catalogVersion: String,
    val displayName: String,
    val formula: String,
    val variables: List<String>,
    val volumeType: String,
    val bark: String,
    val topDiameterCm: Double?,
    val sourceTitle: String,
    val sourceUrl: String,
    val warnings: List<String>,
    val takenAtMillis: Long = System.currentTimeMillis(),
    /** Valores de los parámetros de la ecuación usada (a, b, c, V1, V2, ...), en el momento
     *  del censo, con sus nombres originales. */
    val parametros: Map<String, Double> = emptyMap(),
    /** Etiqueta de la especie con la que se seleccionó la ecuación. */
    val especieAplicada: String = ""
) {
    /** Versión del catálogo para el informe/CSV. */
    val catalogoVisible: String get() = when (catalogVersion.lowercase().trim()) {
        "" -> "—"
        "icf", "pim", "sib", "pimp" -> "oficial"
        else -> catalogVersion
    }

    /** Parámetros con su valor real, ordenados por nombre
     *  (p. ej. "a = 89.136; b = 2; c = 1.473"), sin renombrarlos. */
    val parametrosLegibles: String
        get() = parametros.entries.sortedBy { it.key }
            .joinToString("; ") { "${it.key} = ${Fmt.num(it.value)}" }

    /** Solo las variables que esta ecuación usa, con el valor de la parcela y su unidad
     *  (p. ej. "D = 74,4 cm | H = 45 m"). D se muestra si está entre las variables o si no hay
     *  variables; H si está entre las variables; los parámetros usados (a, b, …) se añaden tal cual. */
    fun parametrosUsados(dapCm: Double?, alturaM: Double?): String {
        // Uppercasing makes "d" and "D" count as the same variable, and distinct drops repeats.
        val usadas = variables.map { it.uppercase() }.distinct()
        val partes = mutableListOf<String>()
        // D is also shown when the list is empty, so a snapshot without variables still shows the
        // diameter. A null value formats blank and is left out.
        if ("D" in usadas || usadas.isEmpty()) Fmt.conUnidad(dapCm, "cm").takeIf { it.isNotBlank() }?.let { partes += "D = $it" }
        if ("H" in usadas) Fmt.conUnidad(alturaM, "m").takeIf { it.isNotBlank() }?.let { partes += "H = $it" }
        // Parameters match the variables case-insensitively and are shown uppercased, so "a" used
        // as "A" prints "A = …".
        parametros.entries.sortedBy { it.key }.forEach { (k, v) -> if (k.uppercase() in usadas) partes += "${k.uppercase()} = ${Fmt.num(v)}" }
        return partes.joinToString(" | ")
    }

    /** Procedencia del volumen para el reporte: "manual" (ecuación capturada por el técnico),
     *  "regional" (con id de ecuación) o "automática" (sin id de ecuación). */
    val tipo: String get() = when {
        // This check must come before the non-blank id check: "manual" is a non-blank id and would
        // otherwise be reported as "regional".
        equationId == "manual" || catalogVersion == "manual" -> "manual"
        equationId.isNotBlank() -> "regional"
        else -> "automática"
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("equationId", equationId); put("catalogVersion", catalogVersion); put("displayName", displayName)
        put("formula", formula); put("variables", JSONArray(variables)); put("volumeType", volumeType)
        // JSONObject.NULL keeps the key present with an explicit null, which fromJson reads back
        // as null through isNull.
        put("bark", bark); put("topDiameterCm", topDiameterCm ?: JSONObject.NULL)
        put("sourceTitle", sourceTitle); put("sourceUrl", sourceUrl)
        put("warnings", JSONArray(warnings)); put("takenAtMillis", takenAtMillis)
        // Empty parametros and a blank especieAplicada are not written; fromJson restores them as
        // an empty map and "".
        if (parametros.isNotEmpty()) put("parametros", JSONObject().apply { parametros.forEach { (k, v) -> put(k, v) } })
        if (especieAplicada.isNotBlank()) put("especieAplicada", especieAplicada)
    }

    companion object {
        /** Snapshot fiel de una ecuación regional, con sus [parametros] REALES y la [especieAplicada]. */
        fun de(eq: RegionalEquation, advertencias: List<String>, parametros: Map<String, Double> = emptyMap(), especieAplicada: String = ""): EquationSnapshot =
            EquationSnapshot(eq.id, eq.catalogVersion, eq.displayName, eq.belleNoFormula,
                eq.variables, eq.volumeType, eq.bark, eq.topDiameterCm,
                eq.sourceTitle, eq.sourceUrl, advertencias, parametros = parametros, especieAplicada = especieAplicada)

        /** Snapshot de una ecuación CAPTURADA POR EL TÉCNICO (sin pasar por el catálogo).
         *  Las variables salen de la propia fórmula. */
        fun manual(formulaCanonica: String, nombre: String, fuente: String, parametros: Map<String, Double> = emptyMap(), especieAplicada: String = "", advertencias: List<String> = emptyList()): EquationSnapshot =
            EquationSnapshot(
                equationId = "manual",
                catalogVersion = "manual",
                displayName = nombre.ifBlank { "Ecuación propia" },
                formula = formulaCanonica,
                variables = (CensoEngine.variablesRequeridas(formulaCanonica) + (if (Regex("""\bD\b""").containsMatchIn(formulaCanonica)) listOf("D") else emptyList()) + (if (Regex("""\bH\b""").containsMatchIn(formulaCanonica)) listOf("H") else emptyList())).distinct(),
                volumeType = "stem_total",
                bark = "not_reported",
                topDiameterCm = null,
                sourceTitle = fuente.ifBlank { "Ecuación ingresada por el técnico" },
                sourceUrl = "",
                warnings = advertencias,
                parametros = parametros,
                especieAplicada = especieAplicada
            )

        /**
         * Missing fields fall back to "" and empty lists, and takenAtMillis falls back to 0 rather
         * than to the current time.
         */
        fun fromJson(o: JSONObject): EquationSnapshot {
            // Parameter names are read back exactly as toJson wrote them. getDouble throws if a
            // value is not numeric.
            val pr = mutableMapOf<String, Double>(); o.optJSONObject("parametros")?.let { jo -> jo.keys().forEach { pr[it] = jo.getDouble(it) } }
            return EquationSnapshot(
                equationId = o.optString("equationId"),
                catalogVersion = o.optString("catalogVersion"),
                displayName = o.optString("displayName"),
                formula = o.optString("formula"),
                variables = o.txt("variables"),
                volumeType = o.optString("volumeType"),
                bark = o.optString("bark"),
                topDiameterCm = if (o.isNull("topDiameterCm")) null else o.optDouble("topDiameterCm"),
                sourceTitle = o.optString("sourceTitle"),
                sourceUrl = o.optString("sourceUrl"),
                warnings = o.txt("warnings"),
                takenAtMillis = o.optLong("takenAtMillis"),
                parametros = pr,
                especieAplicada = o.optString("especieAplicada")
            )
        }
        /**
         * A missing or non-array field yields an empty list instead of failing.
         */
        private fun JSONObject.txt(c: String): List<String> {
            val a = optJSONArray(c) ?: return emptyList()
            return (0 until a.length()).map { a.getString(it) }
        }
    }
}
