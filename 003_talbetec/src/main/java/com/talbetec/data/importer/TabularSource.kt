/*
 * Turns an uploaded file's bytes into named sheets of string rows, as HojaTabular values. leer
 * checks the leading bytes and the file extension to send the input to the xlsx reader, the DBF
 * reader or the CSV path, and rejects empty input and old .xls files with ImportException. The
 * xlsx path unzips only the worksheet, shared-string, workbook, relationship and style parts, then
 * parses them with the regexes at the bottom rather than with an XML parser. Shared strings, date
 * styles and sheet names are worked out first and passed into each sheet's parse. The CSV path
 * picks a charset from the byte-order mark, guesses the separator, then splits the text with quote
 * handling.
 */
package com.talbetec.data.importer

import com.talbetec.data.DbfTableReader
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.util.zip.ZipInputStream

object TabularSource {

    // Sheet size limits defined by the .xlsx format (1,048,576 rows, columns A..XFD).
    private const val MAX_FILAS_XLSX = 1_048_576
    private const val MAX_COLUMNAS_XLSX = 16_384

    /**
     * Leading signature that sends the bytes to leerXlsx; it is checked before the extension, so a
     * zip-signed file is read as xlsx whatever its name.
     */
    private val FIRMA_ZIP = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
    private val FIRMA_OLE2 = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())

    fun leer(bytes: ByteArray, nombreArchivo: String): List<HojaTabular> {
        if (bytes.isEmpty()) throw ImportException("El archivo está vacío.")
        // Lowercased so "DATOS.DBF" matches; a name without a dot gives "" and leaves the choice
        // to the DBF byte check.
        val extension = nombreArchivo.substringAfterLast('.', "").lowercase()
        return when {
            empiezaCon(bytes, FIRMA_ZIP) -> leerXlsx(bytes)
            empiezaCon(bytes, FIRMA_OLE2) -> throw ImportException(
                "Este es un Excel antiguo (.xls). Ábrelo en Excel y guárdalo como .xlsx o .csv; BelleNo lee ambos.",
            )
            // DbfTableReader's source record numbers travel with the rows; anything not matched
            // here is parsed as delimited text.
            extension == "dbf" || DbfTableReader.looksLikeDbf(bytes) -> {
                val table = DbfTableReader.read(bytes)
                listOf(HojaTabular(nombreDbf(nombreArchivo), table.rows, table.sourceRecordNumbers))
            }
            else -> listOf(HojaTabular(nombreDbf(nombreArchivo), leerCsv(decodificar(bytes))))
        }
    }

    /**
     * Base name used as the single sheet's name, e.g. "in/ventas.dbf" gives "ventas", while ".dbf"
     * leaves "" and so becomes "Datos".
     */
    private fun nombreDbf(nombreArchivo: String): String =
        nombreArchivo.substringAfterLast('/').substringBeforeLast('.').ifBlank { "Datos" }

    /**
     * False when the input is shorter than the signature, so tiny files never index out of range.
     */
    private fun empiezaCon(bytes: ByteArray, firma: ByteArray): Boolean =
        bytes.size >= firma.size && firma.indices.all { bytes[it] == firma[it] }

    /**
     * A byte-order mark picks the charset and is skipped, so it never ends up in the first header
     * cell.
     */
    private fun decodificar(bytes: ByteArray): String = when {
        bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() ->
            String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
            String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
            String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        else -> {
            val utf8 = String(bytes, Charsets.UTF_8)
            // Bytes that are not valid UTF-8 decode to the replacement character, which triggers a
            // Latin-1 reread; a file that really contains U+FFFD is reread as Latin-1 too.
            if ('\uFFFD' in utf8) String(bytes, Charsets.ISO_8859_1) else utf8
        }
    }

    /**
     * Character-by-character state machine: cells end at the separator and rows at a line break,
     * both ignored inside quotes. Every cell is trimmed, quoted ones included. Empty text returns
     * an empty list; a blank line yields a row holding one empty cell.
     */
    fun leerCsv(texto: String): List<List<String>> {
        val separador = detectarSeparador(texto)
        val filas = mutableListOf<MutableList<String>>()
        var fila = mutableListOf<String>()
        val celda = StringBuilder()
        var entreComillas = false

        fun cerrarCelda() {
            fila.add(celda.toString().trim())
            celda.setLength(0)
        }

        fun cerrarFila() {
            cerrarCelda()
            filas += fila
            fila = mutableListOf()
        }

        var i = 0
        while (i < texto.length) {
            val c = texto[i]
            when {
                // Inside quotes a doubled quote emits one quote and skips the second, so "a""b"
                // becomes a"b.
                c == '"' && entreComillas && i + 1 < texto.length && texto[i + 1] == '"' -> {
                    celda.append('"')
                    i++
                }
                // A quote opens quoting only at the start of a cell (leading spaces allowed), so
                // 5"x stays literal; any quote while quoted closes it.
                c == '"' && (entreComillas || celda.isBlank()) -> entreComillas = !entreComillas
                c == separador && !entreComillas -> cerrarCelda()
                (c == '\n' || c == '\r') && !entreComillas -> {
                    // Consumes the \n of a \r\n pair so Windows line endings do not add empty
                    // rows.
                    if (c == '\r' && i + 1 < texto.length && texto[i + 1] == '\n') i++
                    cerrarFila()
                }
                else -> celda.append(c)
            }
            i++
        }
        // Flushes a final row that has no trailing newline; after a trailing newline both are
        // empty, so no extra row is added.
        if (celda.isNotEmpty() || fila.isNotEmpty()) cerrarFila()
        return filas
    }

    // Picks the separator present on every sampled line, favouring higher and more consistent counts.
    private fun detectarSeparador(texto: String): Char {
        // Only the first 20 non-blank lines are sampled.
        val muestra = texto.lineSequence().filter { it.isNotBlank() }.take(20).toList()
        if (muestra.isEmpty()) return ','
        // Score is the lowest count across the sample times 10, plus the number of lines matching
        // the first line's count, e.g. counts 3,3,4 score 32. A candidate missing from any line
        // scores 0; ties go to the earlier candidate, so when none appears on every line ';' is
        // returned.
        return listOf(';', ',', '\t', '|').maxByOrNull { sep ->
            val conteos = muestra.map { linea -> linea.count { c -> c == sep } }
            val minimo = conteos.min()
            if (minimo == 0) 0 else minimo * 10 + conteos.count { it == conteos[0] }
        } ?: ','
    }

    /**
     * Keeps only the needed parts, keyed by lowercased entry name in zip order; readBytes reads
     * the current entry's content.
     */
    private fun leerXlsx(bytes: ByteArray): List<HojaTabular> {
        val partes = linkedMapOf<String, String>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var entrada = zip.nextEntry
            while (entrada != null) {
                val nombre = entrada.name.lowercase()
                if (nombre.startsWith("xl/worksheets/sheet") || nombre == "xl/sharedstrings.xml" ||
                    nombre == "xl/workbook.xml" || nombre == "xl/_rels/workbook.xml.rels" ||
                    nombre == "xl/styles.xml"
                ) {
                    partes[nombre] = zip.readBytes().toString(Charsets.UTF_8)
                }
                entrada = zip.nextEntry
            }
        }
        // A zip without any worksheet part is rejected here.
        if (partes.keys.none { it.startsWith("xl/worksheets/sheet") }) {
            throw ImportException("El Excel no contiene hojas legibles.")
        }
        val compartidas = partes["xl/sharedstrings.xml"]?.let(::leerCadenasCompartidas).orEmpty()
        val estilosDeFecha = partes["xl/styles.xml"]?.let(::leerEstilosDeFecha).orEmpty()
        val nombres = nombresDeHoja(partes["xl/workbook.xml"], partes["xl/_rels/workbook.xml.rels"])

        // Sorted by the number in the file name, so sheet10 follows sheet2; keys without a number
        // sort last.
        return partes.keys.filter { it.startsWith("xl/worksheets/sheet") && it.endsWith(".xml") }
            .sortedBy(::numeroDeHoja)
            .mapIndexed { posicion, clave ->
                val numero = numeroDeHoja(clave)
                // The name lookup tries the file number from the workbook map, then the 1-based
                // position, then a generated "Hoja n".
                val nombre = nombres[numero] ?: nombres[posicion + 1] ?: "Hoja ${posicion + 1}"
                HojaTabular(nombre, leerHojaXml(partes.getValue(clave), compartidas, estilosDeFecha))
            }
    }

    private fun numeroDeHoja(clave: String): Int =
        Regex("sheet(\\d+)\\.xml").find(clave)?.groupValues?.get(1)?.toIntOrNull() ?: Int.MAX_VALUE

    /**
     * Maps worksheet file number to display name. Relationship ids map to targets, and each sheet
     * tag's r:id picks its target; the number comes from that target's sheetN.xml, or from the
     * tag's 1-based position when it can't be resolved. Tags without a name attribute are dropped.
     */
    private fun nombresDeHoja(workbook: String?, rels: String?): Map<Int, String> {
        if (workbook == null) return emptyMap()
        val destinoPorId = rels?.let {
            // Matches only when Id comes before Target inside a relationship tag.
            Regex("Id=\"([^\"]+)\"[^>]*Target=\"([^\"]+)\"").findAll(it)
                .associate { m -> m.groupValues[1] to m.groupValues[2] }
        }.orEmpty()
        return REGEX_HOJA.findAll(workbook).mapIndexedNotNull { posicion, etiqueta ->
            val nombre = Regex("name=\"([^\"]*)\"").find(etiqueta.value)?.groupValues?.get(1)
                ?.let(::desescapar) ?: return@mapIndexedNotNull null
            val idRelacion = Regex("r:id=\"([^\"]+)\"").find(etiqueta.value)?.groupValues?.get(1)
            val destino = idRelacion?.let(destinoPorId::get)
            val numero = destino?.let { Regex("sheet(\\d+)\\.xml").find(it)?.groupValues?.get(1)?.toIntOrNull() } ?: (posicion + 1)
            numero to nombre
        }.toMap()
    }

    /**
     * Each si item becomes one entry, joining all its t runs so rich text keeps its full text; the
     * list index is the shared-string index that cells refer to.
     */
    private fun leerCadenasCompartidas(xml: String): List<String> =
        REGEX_ITEM.findAll(xml).map { item ->
            desescapar(REGEX_TEXTO.findAll(item.groupValues[1]).joinToString("") { it.groupValues[1] })
        }.toList()

    private fun leerEstilosDeFecha(xml: String): Set<Int> {
        // Built-in format ids treated as dates; custom ids found below are added.
        val formatosDeFecha = mutableSetOf(14, 15, 16, 17, 18, 19, 20, 21, 22, 45, 46, 47)
        REGEX_NUM_FMT.findAll(xml).forEach { match ->
            val formato = desescapar(match.groupValues[2]).lowercase().replace(Regex("\"[^\"]*\"|\\[[^\\]]*\\]"), "")
            // E.g. "dd/mm/yyyy" counts as a date, while "#,##0.00" is excluded by the "0.0" check.
            val formatoDeFecha = (('y' in formato) || ('d' in formato) || "mm" in formato) && "0.0" !in formato
            if (formatoDeFecha) match.groupValues[1].toIntOrNull()?.let(formatosDeFecha::add)
        }
        val cellXfs = REGEX_CELL_XFS.find(xml)?.groupValues?.get(1) ?: return emptySet()
        // The position of each xf inside cellXfs is the style index cells use in s, so the result
        // is the set of positions whose numFmtId is a date format. Without cellXfs no cell is read
        // as a date.
        return REGEX_XF.findAll(cellXfs).mapIndexedNotNull { indice, match ->
            val formato = Regex("numFmtId=\"(\\d+)\"").find(match.value)?.groupValues?.get(1)?.toIntOrNull()
            indice.takeIf { formato != null && formato in formatosDeFecha }
        }.toSet()
    }

    private fun leerHojaXml(xml: String, compartidas: List<String>, estilosDeFecha: Set<Int>): List<List<String>> {
        val filas = mutableListOf<List<String>>()
        // List index n holds row n+1, because gaps in r numbers are filled with empty rows: rows 1
        // and 4 produce row 1, two empty rows, then row 4.
        var ultimaFilaLeida = 0
        REGEX_FILA.findAll(xml).forEach { filaXml ->
            val atributosFila = filaXml.groupValues[1]
            // A row without r continues from the previous one.
            val numeroFila = Regex("r=\"(\\d+)\"").find(atributosFila)?.groupValues?.get(1)?.toIntOrNull()
                ?: (ultimaFilaLeida + 1)
            if (numeroFila > MAX_FILAS_XLSX) {
                throw ImportException("El Excel contiene filas fuera del rango permitido.")
            }
            while (ultimaFilaLeida + 1 < numeroFila) {
                filas.add(emptyList())
                ultimaFilaLeida += 1
            }
            val celdas = sortedMapOf<Int, String>()
            var indiceReserva = 0
            REGEX_CELDA.findAll(filaXml.groupValues[2]).forEach { celdaXml ->
                val atributos = celdaXml.groupValues[1]
                val contenido = celdaXml.groupValues.getOrElse(2) { "" }
                val tipo = Regex("\\bt=\"([^\"]+)\"").find(atributos)?.groupValues?.get(1)
                val estilo = Regex("\\bs=\"(\\d+)\"").find(atributos)?.groupValues?.get(1)?.toIntOrNull()
                val crudo = REGEX_VALOR.find(contenido)?.groupValues?.get(1)
                val enLinea = REGEX_TEXTO.find(contenido)?.groupValues?.get(1)
                val valor = when {
                    // Shared-string cells look up the index; a missing or bad index gives "".
                    tipo == "s" && crudo != null -> compartidas.getOrElse(crudo.toIntOrNull() ?: -1) { "" }
                    tipo == "b" && crudo != null -> if (crudo == "1") "1" else "0"
                    enLinea != null -> desescapar(enLinea)
                    crudo != null -> {
                        val serie = crudo.toDoubleOrNull()
                        // Numbers in a date-styled cell become ISO dates; other numbers keep their
                        // raw text.
                        if (estilo != null && estilo in estilosDeFecha && serie != null) fechaDeSerie(serie)
                        else desescapar(crudo)
                    }
                    else -> ""
                }
                // The column comes from the letters of the cell reference; references longer than
                // three letters or beyond the column limit throw, a cell without one takes the
                // column after the previous cell, and a repeated column overwrites.
                val referencia = Regex("\\br=\"([A-Z]+)\\d+\"").find(atributos)?.groupValues?.get(1)
                val indice = referencia?.let { ref ->
                    (if (ref.length <= 3) indiceDeColumna(ref) else null)
                        ?.takeIf { it in 0 until MAX_COLUMNAS_XLSX }
                        ?: throw ImportException("El Excel contiene columnas fuera del rango permitido.")
                } ?: indiceReserva
                celdas[indice] = valor
                indiceReserva = indice + 1
            }
            // Pads with "" up to the last used column, so cells B2 and D2 give ["", b, "", d].
            filas.add(if (celdas.isEmpty()) emptyList() else MutableList(celdas.lastKey() + 1) { "" }.also { lista ->
                celdas.forEach { (indice, valor) -> lista[indice] = valor }
            })
            ultimaFilaLeida = numeroFila
        }
        return filas
    }

    // Spreadsheet serial dates count days from 1899-12-30.
    private fun fechaDeSerie(serie: Double): String {
        // toLong drops the fractional time part, so 2.5 gives the base plus two days; zero or
        // negative serials return the number's own text, e.g. "0.0".
        val dias = serie.toLong()
        if (dias <= 0) return serie.toString()
        return LocalDate.of(1899, 12, 30).plusDays(dias).toString()
    }

    /**
     * Base-26 letters with no zero digit, shifted by one: "A" is 0, "Z" 25, "AA" 26 and "XFD"
     * 16383, the last valid column. The first non-letter ends the scan.
     */
    private fun indiceDeColumna(referencia: String): Int =
        referencia.takeWhile { it.isLetter() }.fold(0) { acumulado, letra ->
            acumulado * 26 + (letra.uppercaseChar() - 'A' + 1)
        } - 1

    /**
     * Regex for an opening tag with an optional namespace prefix; the lookahead stops "c" from
     * matching "cellXfs" and "sheet" from matching "sheets".
     */
    private fun etiqueta(nombre: String, atributos: String = "[^>]*"): String =
        "<(?:[A-Za-z0-9_.-]+:)?$nombre(?=[\\s/>])$atributos>"

    private fun cierre(nombre: String): String = "</(?:[A-Za-z0-9_.-]+:)?$nombre>"

    /**
     * &amp; is replaced last so "&amp;lt;" yields "&lt;" rather than "<".
     */
    internal fun desescapar(valor: String): String = valor
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    /**
     * Group 1 holds the attributes and group 2 the body, which is absent for a self-closing tag;
     * the body runs lazily to the first closing tag.
     */
    private val REGEX_FILA = Regex("<(?:[A-Za-z0-9_.-]+:)?row(?=[\\s/>])([^>]*?)(?:/>|>([\\s\\S]*?)${cierre("row")})")
    private val REGEX_CELDA = Regex("<(?:[A-Za-z0-9_.-]+:)?c(?=[\\s/>])([^>]*?)(?:/>|>([\\s\\S]*?)${cierre("c")})")
    private val REGEX_VALOR = Regex("${etiqueta("v")}([\\s\\S]*?)${cierre("v")}")
    private val REGEX_TEXTO = Regex("${etiqueta("t")}([\\s\\S]*?)${cierre("t")}")
    private val REGEX_ITEM = Regex("${etiqueta("si")}([\\s\\S]*?)${cierre("si")}")
    private val REGEX_HOJA = Regex(etiqueta("sheet"))
    /**
     * Matches only when numFmtId comes before formatCode in the tag.
     */
    private val REGEX_NUM_FMT = Regex(
        "<(?:[A-Za-z0-9_.-]+:)?numFmt(?=[\\s/>])[^>]*numFmtId=\"(\\d+)\"[^>]*formatCode=\"([^\"]*)\"",
    )
    private val REGEX_CELL_XFS = Regex("${etiqueta("cellXfs")}([\\s\\S]*?)${cierre("cellXfs")}")
    /**
     * Applied only to the cellXfs body, so xf tags elsewhere in the styles part are not counted.
     */
    private val REGEX_XF = Regex("<(?:[A-Za-z0-9_.-]+:)?xf(?=[\\s/>])[^>]*>")
}
