/*
 * Converts plot-sampling inventories (ParcelaPre) to and from semicolon-separated rows. On export,
 * filasExport builds a metadata block from the first plot, one row per species equation snapshot,
 * a blank row, a header and one row per plot; exportarCsv then escapes and joins that grid. On
 * import, importarFilasDetallado scans the opening rows for the same metadata, equation rows and
 * the plot header, maps columns by alias, and validates each data row. Rows that fail validation
 * are skipped and reported as ProblemaFila entries instead of aborting the import.
 */
package com.talbetec.data

import com.talbetec.data.exportacion.EscritorCsv
import com.talbetec.data.importer.ProblemaFila
import java.util.Locale
import org.json.JSONObject

object PremuestreoCsv {

    /**
     * Site, trail, municipality, technician, date and datum are taken only from the first plot in
     * the list, so any differing values on later plots are not written.
     */
    fun filasExport(parcelas: List<ParcelaPre>, idioma: ExportIdioma = ExportIdioma.ES): List<List<String>> {
        fun t(es: String, en: String) = textoExport(idioma, es, en)

        val clases = ParcelaPre.clasesUsadas(parcelas)
        val filas = mutableListOf<List<String>>()
        val cab = parcelas.firstOrNull()

        filas.add(listOf(t("FORMATO DE INVENTARIO - PARCELAS DE MUESTREO", "INVENTORY FORM - SAMPLING PLOTS")))
        filas.add(listOf(t("SITIO", "SITE"), cab?.sitio.orEmpty()))
        filas.add(listOf(t("No. SENDERO", "TRAIL NUMBER"), cab?.numeroSendero.orEmpty()))
        filas.add(listOf(t("MUNICIPIO", "MUNICIPALITY"), cab?.municipio.orEmpty()))
        filas.add(listOf(t("TECNICO", "TECHNICIAN"), cab?.tecnico.orEmpty()))
        filas.add(listOf(t("FECHA", "DATE"), cab?.fecha.orEmpty()))
        filas.add(listOf("DATUM", cab?.datum ?: "WGS84"))
        // Writes at most one equation row per species, compared trimmed and uppercased, so "Pino "
        // and "PINO" produce a single row. The import reads these rows back by the same uppercased
        // key.
        parcelas.flatMap { it.conteos }
            .filter { it.equationSnapshot != null }
            .distinctBy { it.especie.trim().uppercase() }
            .forEach { conteo ->
                filas.add(listOf(
                    "ECUACION_ESPECIE:${conteo.especie}",
                    conteo.equationSnapshot!!.toJson().toString()
                ))
            }
        filas.add(listOf(""))

        val cabecera = mutableListOf("PAR", "ESTRATO", "AREA_M2")
        // Class columns come from clasesUsadas, so the header only carries classes that occur in
        // these plots.
        clases.forEach { cabecera.add("C$it") }
        cabecera.add("TOTAL")
        cabecera.addAll(listOf("ESP1", "DAP1", "ALT1", "EDAD1", "ESP2", "DAP2", "ALT2", "EDAD2"))
        cabecera.addAll(listOf("REGEN_ALT_GT_1_3M", "REGEN_DAP_LT_10CM", "AZ", "COORDENADA"))
        filas.add(cabecera)

        parcelas.sortedBy { it.numero }.forEach { parcela ->
            val fila = mutableListOf<String>()
            fila.add(parcela.numero.toString())
            fila.add(parcela.estrato)
            fila.add(fmtNum(parcela.areaM2))
            // For each species count, position i of its list is added into slot i, so all species
            // in a plot merge into one count per column. A zero sum is written as an empty cell.
            val conteosClase = IntArray(clases.size)
            parcela.conteos.forEach { e ->
                clases.indices.forEach { i -> conteosClase[i] += e.conteos.getOrElse(i) { 0 } }
            }
            conteosClase.forEach { fila.add(if (it > 0) it.toString() else "") }
            val total = parcela.totalArboles()
            val a1 = parcela.arbolesTipo.getOrNull(0)
            val a2 = parcela.arbolesTipo.getOrNull(1)
            fila.add(total.toString())
            fila.add(a1?.especie ?: "")
            fila.add(a1?.let { fmtNum(it.dap) } ?: "")
            fila.add(a1?.let { fmtNum(it.altura) } ?: "")
            fila.add(a1?.let { fmtNum(it.edad) } ?: "")
            fila.add(a2?.especie ?: "")
            fila.add(a2?.let { fmtNum(it.dap) } ?: "")
            fila.add(a2?.let { fmtNum(it.altura) } ?: "")
            fila.add(a2?.let { fmtNum(it.edad) } ?: "")
            fila.add(parcela.regeneracionAlturaMayor13m.toString())
            fila.add(parcela.regeneracionDiametroMenor10cm.toString())
            fila.add(parcela.azimut)
            fila.add(parcela.coordenada)
            filas.add(fila)
        }
        return filas
    }

    /**
     * Each cell goes through EscritorCsv.celda and then esc before being joined with ';'. An
     * unknown language code is resolved by ExportIdioma.deCodigo.
     */
    fun exportarCsv(parcelas: List<ParcelaPre>, language: String = "es"): String =
        buildString {
            filasExport(parcelas, ExportIdioma.deCodigo(language)).forEach { f ->
                appendLine(f.joinToString(";") { esc(EscritorCsv.celda(it)) })
            }
        }

    /**
     * Quotes a cell only when it contains the separator, a newline or a quote, and doubles inner
     * quotes. For example, a"b becomes "a""b".
     */
    private fun esc(v: String) =
        if (v.contains(';') || v.contains('\n') || v.contains('"')) "\"" + v.replace("\"", "\"\"") + "\"" else v

    // ---- Importacion ----

    fun importarFilas(filas: List<List<String>>): List<ParcelaPre> =
        importarFilasDetallado(filas).parcelas

    fun importarFilasDetallado(filas: List<List<String>>): ResultadoBoleta {
        require(filas.isNotEmpty()) { "El archivo de parcelas esta vacio." }
        var sitio = ""; var sendero = ""; var municipio = ""
        var tecnico = ""; var fecha = ""; var datum = "WGS84"
        val equationsBySpecies = linkedMapOf<String, EquationSnapshot>()

        // Metadatos de cabecera; la ultima fila que parece encabezado de parcelas es la que cuenta
        var headerIdx = -1
        // Only the first 60 rows are searched. Metadata keys are compared after normalizeHeader,
        // so several Spanish, Portuguese and English labels map to the same field.
        filas.take(60).forEachIndexed { idx, f ->
            if (f.isEmpty()) return@forEachIndexed
            val k = InventoryImport.normalizeHeader(f.first())
            val v = f.getOrElse(1) { "" }.trim()
            val firstRaw = f.first().trim()
            if (firstRaw.startsWith("ECUACION_ESPECIE:", ignoreCase = true)) {
                val especie = firstRaw.substringAfter(':').trim().uppercase()
                if (especie.isNotBlank() && v.isNotBlank()) {
                    // An equation row whose JSON cannot be parsed is silently ignored. That
                    // species then imports with no snapshot.
                    runCatching {
                        EquationSnapshot.fromJson(JSONObject(v))
                    }.onSuccess { snapshot -> equationsBySpecies[especie] = snapshot }
                }
            }
            when (k) {
                "site", "local", "sitio" -> sitio = v
                "trilha", "numerotrilha", "trail", "trailnumber",
                "nosendero", "numerosendero", "notrilha", "sendero" -> sendero = v
                "county", "municipality", "municipio" -> municipio = v
                "technician", "tecnica", "tecnico", "observer", "tecnicoresponsavel" -> tecnico = v
                "data", "date", "fecha" -> fecha = v
                "sistemadereferencia", "sistemadecoordenadas", "crs", "datum" ->
                    datum = v.ifBlank { "WGS84" }
            }
            // Each row that qualifies overwrites headerIdx, so the last plot header within the
            // first 60 rows wins.
            if (looksLikePlotHeader(f)) headerIdx = idx
        }
        require(headerIdx >= 0) {
            "No se encontro el encabezado de parcelas. Incluye PAR/parcela y columnas de clases C10...C300 o DAP1."
        }

        val header = filas[headerIdx].map { InventoryImport.normalizeHeader(it) }
        // Returns the index of the first header cell matching any alias, or a negative value. The
        // Int.get helper below turns any index outside the row, including -1 for a missing column,
        // into an empty string, so absent optional columns read as blank.
        fun idx(vararg names: String): Int =
            TabularHeaderMatcher.findColumn(header, names.map { InventoryImport.normalizeHeader(it) }.toSet())
        fun Int.get(row: List<String>) = if (this in row.indices) row[this].trim() else ""

        val parCol = idx("PAR", "parcela", "numero parcela", "plot", "plot number", "plot no")
        val estCol = idx("ESTRATO", "stratum")
        val areaCol = idx(
            "AREA_M2", "area m2", "area", "area parcela", "superficie", "superficie m2",
            "superficie parcela", "plot area", "plot area m2", "tamano parcela", "tamaño parcela"
        )
        // Pairs every class from ParcelaPre.clases() with the first header column that parses to
        // that class, or -1. The list order is the order used for the count slots.
        val clsCols = ParcelaPre.clases().map { c ->
            c to header.indexOfFirst { parseClassHeader(it) == c }
        }
        val esp1Col = idx("ESP1", "especie 1", "species 1", "species1")
        val dap1Col = idx("DAP1", "DAP 1", "DBH1", "diametro 1")
        val alt1Col = idx("ALT1", "altura 1", "height1")
        val edad1Col = idx("EDAD1", "edad 1", "age1")
        val esp2Col = idx("ESP2", "especie 2", "species 2", "species2")
        val dap2Col = idx("DAP2", "DAP 2", "DBH2", "diametro 2")
        val alt2Col = idx("ALT2", "altura 2", "height2")
        val edad2Col = idx("EDAD2", "edad 2", "age2")
        val regAltCol = idx("REGEN_ALT_GT_1_3M", "regen altura mayor 1.3m", "regeneration height gt 1.3m")
        val regDapCol = idx("REGEN_DAP_LT_10CM", "regen dap menor 10cm", "regeneration dbh lt 10cm")
        val azCol = idx("AZ", "azimut", "azimuth")
        val coordCol = idx("COORDENADA", "coordenadas", "coordinate", "coordinates")

        // Only the plot column is mandatory. Every other column may be missing and then reads as
        // blank.
        if (parCol < 0) throw IllegalArgumentException("Falta la columna PAR/parcela/plot.")
        val out = mutableListOf<ParcelaPre>()
        val issues = mutableListOf<String>()
        var invalid = false

        // Reads one sample tree from the given columns. A blank DAP means there is no tree. A DAP
        // that is unparsable or not above zero is logged and sets the shared invalid flag. A blank
        // species defaults to "POO".
        fun tree(
            rowNumber: Int,
            row: List<String>,
            speciesColumn: Int,
            dbhColumn: Int,
            heightColumn: Int,
            ageColumn: Int
        ): ArbolTipo? {
            val rawDbh = dbhColumn.get(row)
            if (rawDbh.isBlank()) return null
            val dbh = InventoryImport.parseFlexibleNumber(rawDbh)
            if (dbh == null || dbh <= 0.0) {
                issues.add("Fila $rowNumber: DAP '$rawDbh' debe ser mayor que cero.")
                invalid = true
                return null
            }
            // Blank height or age becomes 0.0. A negative or unparsable value is logged, flags the
            // row and also returns 0.0.
            fun optionalPositive(column: Int, label: String): Double {
                val raw = column.get(row)
                if (raw.isBlank()) return 0.0
                val value = InventoryImport.parseFlexibleNumber(raw)
                if (value == null || value < 0.0) {
                    issues.add("Fila $rowNumber: $label '$raw' no es valido.")
                    invalid = true
                    return 0.0
                }
                return value
            }
            return ArbolTipo(
                especie = speciesColumn.get(row).ifBlank { "POO" },
                dap = dbh,
                altura = optionalPositive(heightColumn, "altura"),
                edad = optionalPositive(ageColumn, "edad")
            )
        }
        // Blank means 0. A fraction is rejected, so "2.5" is reported and null is returned.
        // Callers rely on the invalid flag, not the null, to drop the row.
        fun nonNegativeInt(rowNumber: Int, row: List<String>, column: Int, label: String): Int? {
            val raw = column.get(row)
            if (raw.isBlank()) return 0
            val value = InventoryImport.parseFlexibleNumber(raw)
            if (value == null || value < 0.0 || value % 1.0 != 0.0) {
                issues.add("Fila $rowNumber: $label '$raw' debe ser un entero no negativo.")
                invalid = true
                return null
            }
            return value.toInt()
        }

        for (i in (headerIdx + 1) until filas.size) {
            val f = filas[i]
            // Rows whose cells are all blank are skipped without any issue.
            if (f.all { it.isBlank() }) continue
            val parRaw = parCol.get(f)
            val parNum = InventoryImport.parseFlexibleNumber(parRaw)?.toInt()
            // A bad plot number is reported but does not touch the invalid flag; the row is simply
            // skipped. Fractional numbers are truncated by toInt, so "3.7" becomes plot 3.
            if (parNum == null || parNum <= 0) {
                issues.add("Fila ${i + 1}: numero de parcela '$parRaw' no es valido.")
                continue
            }
            val areaLeida = areaCol.get(f)
            // A blank area is allowed and later defaults to 500.0 m². A non-blank area must parse
            // and be above zero, otherwise the row is dropped.
            val area = if (areaLeida.isNotBlank()) InventoryImport.parseFlexibleArea(areaLeida) else null
            if (areaLeida.isNotBlank() && (area == null || area <= 0.0)) {
                issues.add("Fila ${i + 1}: area '$areaLeida' debe ser mayor que cero.")
                continue
            }
            // Una posicion por clase diametrica (C10..C300, de 2 en 2)
            val conteos = MutableList(146) { 0 }
            // tree and nonNegativeInt write to this shared flag, so it must be reset for each row
            // before any check. It is then tested after the counts, the trees and the regeneration
            // values, so one bad cell drops the whole row while each problem found up to that
            // point is still logged.
            invalid = false
            clsCols.forEachIndexed { k, (_, cidx) ->
                val v = cidx.get(f)
                if (v.isNotBlank()) {
                    val numeric = InventoryImport.parseFlexibleNumber(v)
                    if (numeric == null || numeric < 0.0 || numeric % 1.0 != 0.0) {
                        issues.add("Fila ${i + 1}: conteo '$v' de clase C${ParcelaPre.clases()[k]} debe ser un entero no negativo.")
                        invalid = true
                    } else {
                        conteos.set(k, numeric.toInt())
                    }
                }
            }
            if (invalid) continue
            val arbolesTipo = mutableListOf<ArbolTipo>()
            tree(i + 1, f, esp1Col, dap1Col, alt1Col, edad1Col)?.let { arbolesTipo.add(it) }
            tree(i + 1, f, esp2Col, dap2Col, alt2Col, edad2Col)?.let { arbolesTipo.add(it) }
            if (invalid) continue
            val regenerationAlt = nonNegativeInt(i + 1, f, regAltCol, "regeneracion por altura") ?: 0
            val regenerationDap = nonNegativeInt(i + 1, f, regDapCol, "regeneracion por diametro") ?: 0
            if (invalid) continue
            // All class counts of the row are credited to a single species: the ESP1 value, or
            // "POO" when it is blank. The equation snapshot is then looked up under that name,
            // trimmed and uppercased.
            val especie = esp1Col.get(f).ifBlank { "POO" }
            out.add(
                ParcelaPre(
                    numero = parNum,
                    estrato = estCol.get(f),
                    areaM2 = area ?: 500.0,
                    sitio = sitio,
                    numeroSendero = sendero,
                    municipio = municipio,
                    tecnico = tecnico,
                    fecha = fecha,
                    datum = datum,
                    azimut = azCol.get(f),
                    coordenada = coordCol.get(f),
                    regeneracionAlturaMayor13m = regenerationAlt,
                    regeneracionDiametroMenor10cm = regenerationDap,
                    arbolesTipo = arbolesTipo,
                    conteos = run {
                        val species = especie.trim().uppercase()
                        val snapshot = equationsBySpecies[species]
                        // A plot whose counts are all zero gets an empty species list rather than
                        // one all-zero entry.
                        if (conteos.any { it > 0 }) {
                            mutableListOf(
                                ConteoEspecie(
                                    especie = especie,
                                    conteos = conteos,
                                    equationId = snapshot?.equationId,
                                    equationSnapshot = snapshot,
                                    volumeSource = snapshot?.sourceTitle
                                )
                            )
                        } else {
                            mutableListOf()
                        }
                    }
                )
            )
        }
        // Fails only when no row survived, quoting at most the first five issues. A file with some
        // valid rows returns them along with the full issue list.
        if (out.isEmpty()) {
            val detalle = issues.take(5).joinToString("\n").ifBlank { "" }
            throw IllegalArgumentException(
                "No se encontraron parcelas válidas debajo de la fila ${headerIdx + 1}." +
                    if (detalle.isBlank()) "" else "\n$detalle"
            )
        }
        return ResultadoBoleta(
            parcelas = out,
            problemas = issues.map {
                // Each message is split at its first colon. For "Fila 12: area 'x' debe ser mayor
                // que cero.", campo is "Fila 12", fila is 12 and the text after the colon becomes
                // the description. When no digits are found, the row number defaults to 0.
                val campo = it.substringBefore(':').trim()
                val fila = campo.filter(Char::isDigit).toIntOrNull() ?: 0
                ProblemaFila(fila, campo, it.substringAfter(':').trim())
            }
        )
    }

    /**
     * A row counts as the plot header only if it has a plot-number column and at least one
     * diameter-class column or a DAP1/species-1 column. This keeps metadata rows such as "SITIO"
     * from qualifying.
     */
    private fun looksLikePlotHeader(fields: List<String>): Boolean {
        val normalized = fields.map { InventoryImport.normalizeHeader(it) }
        val hasPlot = normalized.any {
            TabularHeaderMatcher.matches(
                it,
                setOf("par", "parcela", "numeroparcela", "plot", "plotnumber", "plotno")
            )
        }
        val hasData = normalized.any {
            parseClassHeader(it) != null ||
                TabularHeaderMatcher.matches(it, setOf("dap1", "dbh1", "especie1", "species1"))
        }
        return hasPlot && hasData
    }

    /**
     * Accepts an optional c/clase/class/dap/dbh prefix, one to three digits and an optional "cm"
     * suffix. Only even values from 10 to 300 pass: "c24" gives 24, "dap25cm" gives null because
     * 25 is odd, and a bare "10" gives 10.
     */
    private fun parseClassHeader(normalized: String): Int? {
        val match = Regex("""(?:c|clase|class|dap|dbh)?(\d{1,3})(?:cm)?""").matchEntire(normalized)
            ?: return null
        val value = match.groupValues[1].toIntOrNull() ?: return null
        return value.takeIf { it in 10..300 && (it - 10) % 2 == 0 }
    }

    /**
     * Whole values print without decimals, so 500.0 becomes "500". Other values get three decimals
     * with a dot separator and trailing zeros removed, so 12.5 becomes "12.5" and 12.3456 becomes
     * "12.346".
     */
    private fun fmtNum(d: Double): String =
        if (d == Math.floor(d)) d.toInt().toString()
        else String.format(Locale.US, "%.3f", d).trimEnd('0').trimEnd('.')
    /**
     * Pairs the accepted plots with the per-row problems collected during one import.
     */
    data class ResultadoBoleta(
        val parcelas: List<ParcelaPre>,
        val problemas: List<ProblemaFila>
    )
}
