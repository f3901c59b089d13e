package com.talbetec.data

import org.json.JSONObject

/**
 * Una ecuación de volumen regional/paramétrica, tal como la describe el catálogo
 * de ecuaciones regionales.
 */
data class RegionalEquation(
    val id: String,
    val displayName: String,
    val scientificName: String,
    val commonNames: List<String>,
    val synonyms: List<String>,
    val country: String,
    val region: String,
    val institution: String,
    val year: Int?,
    val status: String,
    val enabled: Boolean,
    val autoSuggest: Boolean,
    val originalFormula: String,
    val belleNoFormula: String,
    val variables: List<String>,
    val volumeType: String,
    val bark: String,
    val topDiameterCm: Double?,
    val standType: String?,
    val clone: String?,
    val ageRangeYears: ClosedRange<Double>?,
    val dbhRangeCm: ClosedRange<Double>?,
    val heightRangeM: ClosedRange<Double>?,
    val sampleSize: Int?,
    val r2: Double?,
    val requirements: List<String>,
    val sourceTitle: String,
    val sourceUrl: String,
    val sourcePage: String,
    val limitations: String,
    val verificationStatus: String,
    val formulaConflicts: List<String>,
    val biasCorrectionReported: Boolean?,
    val catalogVersion: String,
    /** Caso de contraste con la fuente: variable -> valor y volumen esperado en m³. */
    val testInputs: Map<String, Double>,
    val testExpectedM3: Double?,
    val testToleranceM3: Double,
    /** Licencia resuelta desde `sourceLicenses` por el dominio de la fuente. */
    val licencia: LicenciaFuente = LicenciaFuente.NO_VERIFICADA,
    /** Copia archivada de la fuente (`sourceArchives.<id>`); vacío si no hay. */
    val sourceArchivedUrl: String = "",
) {
    /**
     * Atribución completa y legible de la fuente, lista para mostrar al usuario.
     * Formato: institución. año. título. página/tabla. región. país.
     */
    val citaCompleta: String
        get() = buildList {
            // Blank parts and a null year are skipped, so no empty ". ." segments appear. For
            // example, institution "INTA" and year 2010 with only a title "Tablas" gives "INTA.
            // 2010. Tablas".
            if (institution.isNotBlank()) add(institution)
            year?.let { add(it.toString()) }
            if (sourceTitle.isNotBlank()) add(sourceTitle)
            if (sourcePage.isNotBlank()) add(sourcePage)
            if (region.isNotBlank()) add(region)
            if (country.isNotBlank()) add(country)
        }.joinToString(". ")

    /** `true` si la fórmula de campo usa `LN(` o `EXP(` (ecuación logarítmica). */
    val esLogaritmica: Boolean
        get() = belleNoFormula.contains("LN(", ignoreCase = true) ||
            belleNoFormula.contains("EXP(", ignoreCase = true)

    /**
     * Las variables que la ecuación exige más allá de D y H (si las hay), normalizadas
     * a mayúsculas y en el orden en que las declara la fuente, sin duplicados.
     */
    val variablesAdicionales: List<String>
        get() = variables
            .map { it.uppercase() }
            .filterNot { it == "D" || it == "H" }
            .distinct()

    /** Etiqueta legible de una variable adicional, manteniendo su código original visible. */
    fun etiquetaVariable(variable: String): String =
        when (variable.uppercase()) {
            "F" -> "F — clase/factor de forma Girard"
            "DB" -> "DB — diámetro superior o de corte"
            "HC" -> "HC — altura comercial"
            "AGE" -> "AGE — edad del rodal"
            else -> "$variable — variable declarada por la fuente"
        }

    /** Explicación corta para decidir de dónde obtener el dato. */
    fun detalleVariable(variable: String): String {
        // requirements entries look like "HC=altura_comercial". The first case-insensitive match
        // gives "altura comercial", and a blank or absent text gives the generic message.
        val id = variable.uppercase()
        return requirements
            .firstOrNull { it.startsWith("$id=", ignoreCase = true) }
            ?.substringAfter('=')
            ?.replace('_', ' ')
            ?.takeIf { it.isNotBlank() }
            ?: "Dato adicional requerido por esta ecuación."
    }

    /** Etiqueta corta del tipo de volumen que calcula esta ecuación. */
    fun etiquetaVolumen(): String {
        // Any volumeType other than "merchantable", including "", is shown as total stem volume.
        val tipo = when (volumeType) {
            "merchantable" -> "comercial"
            else -> "total del fuste"
        }
        val corteza = when (bark) {
            "with" -> "con corteza"
            "without" -> "sin corteza"
            else -> "corteza no informada"
        }
        // Without topDiameterCm the label has no top-diameter clause.
        val tope = topDiameterCm?.let { ", hasta diámetro ${it.fmt()} cm" } ?: ""
        return "Volumen $tipo, $corteza$tope"
    }

    /**
     * Whole values drop the decimal part: 10.0 prints as "10", while 7.5 stays "7.5".
     */
    private fun Double.fmt(): String =
        if (this == toLong().toDouble()) toLong().toString() else toString()

    companion object {
        /** Construye una ecuación desde un objeto `equations[i]` del JSON. */
        fun fromJson(o: JSONObject): RegionalEquation {
            // testCase is optional. Without it there are no inputs, no expected volume, and the
            // tolerance is 1e-6 m³.
            val tc = o.optJSONObject("testCase")
            val entradas = buildMap<String, Double> {
                // Each input must be numeric, since getDouble throws otherwise.
                tc?.optJSONObject("inputs")?.let { ins ->
                    ins.keys().forEach { put(it, ins.getDouble(it)) }
                }
            }
            // id, displayName, scientificName and belleNoFormula throw when missing. Other text
            // fields fall back to "", and enabled and autoSuggest fall back to false.
            return RegionalEquation(
                id = o.getString("id"),
                displayName = o.getString("displayName"),
                scientificName = o.getString("scientificName"),
                commonNames = textos(o, "commonNames"),
                synonyms = textos(o, "synonyms"),
                country = o.optString("country"),
                region = o.optString("region"),
                institution = o.optString("institution"),
                year = o.intONulo("year"),
                status = o.optString("status"),
                enabled = o.optBoolean("enabled", false),
                autoSuggest = o.optBoolean("autoSuggest", false),
                originalFormula = o.optString("originalFormula"),
                belleNoFormula = o.getString("belleNoFormula"),
                variables = textos(o, "variables"),
                volumeType = o.optString("volumeType"),
                bark = o.optString("bark"),
                topDiameterCm = o.doubleONulo("topDiameterCm"),
                standType = if (o.isNull("standType")) null else o.optString("standType"),
                clone = if (o.isNull("clone")) null else o.optString("clone"),
                ageRangeYears = o.rango("ageRangeYears"),
                dbhRangeCm = o.rango("dbhRangeCm"),
                heightRangeM = o.rango("heightRangeM"),
                sampleSize = o.intONulo("sampleSize"),
                r2 = o.doubleONulo("r2"),
                requirements = textos(o, "requirements"),
                sourceTitle = o.optString("sourceTitle"),
                sourceUrl = o.optString("sourceUrl"),
                sourcePage = o.optString("sourcePage"),
                limitations = o.optString("limitations"),
                verificationStatus = o.optString("verificationStatus"),
                formulaConflicts = textos(o, "formulaConflicts"),
                biasCorrectionReported = o.boolONulo("biasCorrectionReported"),
                catalogVersion = o.optString("catalogVersion"),
                testInputs = entradas,
                testExpectedM3 = tc?.let { if (it.isNull("expectedM3")) null else it.optDouble("expectedM3") },
                testToleranceM3 = tc?.optDouble("toleranceM3", 1e-6) ?: 1e-6,
            )
        }

        /**
         * Parsea el catálogo completo: las ecuaciones ya con su licencia resuelta
         * desde `sourceLicenses` (indexada por el dominio de la `sourceUrl`) y su
         * copia archivada. Devuelve también la versión del catálogo.
         */
        fun catalogoDesdeJson(texto: String): Pair<String, List<RegionalEquation>> {
            // Malformed text throws here. "equations" is the only required top-level key.
            val raiz = JSONObject(texto)
            val version = raiz.optString("catalogVersion")
            val licencias = buildMap<String, LicenciaFuente> {
                // Keys are lowercased so they match the lowercase output of dominioDe.
                raiz.optJSONObject("sourceLicenses")?.let { obj ->
                    obj.keys().forEach { put(it.lowercase(), LicenciaFuente.fromJson(obj.getJSONObject(it))) }
                }
            }
            // `sourceArchives` mapea ecuación -> URL de la copia archivada.
            val archivadas = buildMap<String, String> {
                raiz.optJSONObject("sourceArchives")?.let { obj ->
                    obj.keys().forEach { put(it, obj.getString(it)) }
                }
            }
            val arr = raiz.getJSONArray("equations")
            // Any equation that fails to parse throws, and the whole catalog is rejected.
            val ecuaciones = List(arr.length()) { indice ->
                val base = fromJson(arr.getJSONObject(indice))
                val clave = dominioDe(base.sourceUrl)
                val licencia = licencias[clave] ?: LicenciaFuente.NO_VERIFICADA
                // Archives are matched by exact, case-sensitive equation id, unlike licenses. A
                // missing entry becomes "".
                base.copy(licencia = licencia, sourceArchivedUrl = archivadas[base.id].orEmpty())
            }
            return version to ecuaciones
        }

        /**
         * Dominio de una URL, sin el prefijo `www.` ni esquema/ruta (clave de
         * `sourceLicenses`).
         */
        fun dominioDe(url: String): String =
            url.substringAfter("//", url).substringBefore('/').removePrefix("www.").lowercase()

        private fun textos(o: JSONObject, clave: String): List<String> {
            val a = o.optJSONArray(clave) ?: return emptyList()
            return List(a.length()) { a.getString(it) }
        }

        /** `[min, max]` → rango cerrado, o `null` si el campo no existe o es inválido. */
        private fun JSONObject.rango(clave: String): ClosedRange<Double>? {
            val a = optJSONArray(clave) ?: return null
            // Fewer than two elements means no range at all. Elements after the second are
            // ignored.
            if (a.length() < 2) return null
            // A JSON null endpoint leaves that side open, so [null, 40] becomes -∞..40 and [5,
            // null] becomes 5..+∞.
            val lo = if (a.isNull(0)) Double.NEGATIVE_INFINITY else a.getDouble(0)
            val hi = if (a.isNull(1)) Double.POSITIVE_INFINITY else a.getDouble(1)
            return lo..hi
        }

        // isNull is true for a missing key and for JSON null. A value that is not numeric reads as
        // NaN, which is also turned into null.
        private fun JSONObject.doubleONulo(clave: String): Double? =
            if (isNull(clave)) null else optDouble(clave).takeUnless { it.isNaN() }

        // Only missing or null gives null here. A present value that optInt cannot read as a
        // number gives 0.
        private fun JSONObject.intONulo(clave: String): Int? =
            if (isNull(clave)) null else optInt(clave)

        private fun JSONObject.boolONulo(clave: String): Boolean? =
            if (isNull(clave)) null else optBoolean(clave)
    }
}
