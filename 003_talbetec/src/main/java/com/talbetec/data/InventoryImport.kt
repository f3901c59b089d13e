package com.talbetec.data

import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.FlexibleForestImporter
import com.talbetec.data.importer.ForestSchemas
import com.talbetec.data.importer.HojaTabular
import com.talbetec.data.importer.ImportField
import com.talbetec.data.importer.ImportText
import com.talbetec.data.importer.ProblemaFila
import com.talbetec.data.importer.ResultadoImportacion
import com.talbetec.data.importer.TabularSource

object InventoryImport {

    /** Una posición de árbol leída de un archivo: su número, su unidad y su latitud y longitud. */
    data class PosicionImportada(
        val numero: Int,
        val unidad: String,
        val lat: Double,
        val lon: Double
    )

    data class ImportedTree(val numero: Int, val especie: String, val dap: Double, val alt: Double?, val clase: Int?, val defectoPorcentaje: Double?, val observacion: String, val lat: Double? = null, val lon: Double? = null)
    data class ResultadoInventario(
        val arboles: List<ImportedTree>,
        val problemas: List<ProblemaFila>,
        val analisis: AnalisisImportacion,
        val filasAnalizadas: Int,
    )

    fun analizar(bytes: ByteArray, fileName: String): AnalisisImportacion =
        FlexibleForestImporter.analizar(bytes, fileName, ForestSchemas.inventarioGeneral)

    fun materializar(analisis: AnalisisImportacion, mapeoManual: Map<ImportField, Int> = emptyMap()): ResultadoInventario {
        val resultado = FlexibleForestImporter.materializar(analisis, mapeoManual)
        return ResultadoInventario(resultado.arboles(), resultado.problemas, resultado.analisis, resultado.filasAnalizadas)
    }

    /**
     * Analysis always uses the inventarioGeneral schema, with no manual column mapping.
     */
    fun parseDetallado(bytes: ByteArray, fileName: String): ResultadoInventario =
        materializar(analizar(bytes, fileName))

    /**
     * Row problems are discarded here. Callers that need them should use parseDetallado.
     */
    fun parse(bytes: ByteArray, fileName: String): List<ImportedTree> = parseDetallado(bytes, fileName).arboles

    private fun ResultadoImportacion.arboles(): List<ImportedTree> {
        // Rows without a tree number continue the numbering after the last one seen.
        var correlativo = 1
        return filas.map { fila ->
            val numero = fila.entero(ImportField.NUMERO_ARBOL) ?: correlativo
            // The counter never moves backwards. A row numbered lower than the counter keeps it
            // where it is, so numbers can repeat. For example, rows 5, blank, blank, 2, blank get
            // 5, 6, 7, 2, 8.
            correlativo = maxOf(correlativo + 1, numero + 1)
            ImportedTree(
                numero = numero,
                especie = fila.especie(),
                dap = fila.numero(ImportField.DAP) ?: 0.0,
                alt = fila.numero(ImportField.ALTURA),
                clase = fila.entero(ImportField.CLASE),
                defectoPorcentaje = fila.numero(ImportField.DEFECTO),
                observacion = fila.texto(ImportField.OBSERVACION),
                lat = fila.numero(ImportField.LATITUD),
                lon = fila.numero(ImportField.LONGITUD),
            )
        }
    }

    internal fun parseDbf(bytes: ByteArray): List<List<String>> = DbfTableReader.read(bytes).rows

    fun leerHojas(bytes: ByteArray, fileName: String): List<HojaTabular> =
        TabularSource.leer(bytes, fileName)

    fun parseTable(bytes: ByteArray, fileName: String): List<List<String>> {
        // Uses the sheet with the most non-blank rows.
        val hoja = TabularSource.leer(bytes, fileName)
            .maxByOrNull { hoja -> hoja.filas.count { fila -> fila.any { it.isNotBlank() } } }
        // With no sheets the result is empty. When several sheets tie for the most non-blank rows,
        // maxByOrNull keeps the first of them.
        return hoja?.filas ?: emptyList()
    }

    internal fun normalizeHeader(value: String): String = ImportText.normalizar(value)

    internal fun parseFlexibleNumber(value: String): Double? = ImportText.numero(value)

    internal fun parseFlexibleArea(value: String): Double? = ImportText.area(value)

    internal fun parseCsv(text: String): List<List<String>> = TabularSource.leerCsv(text)
}
