/*
 * Turns uploaded tabular files into tree inventory records or tree position lists.
 * FlexibleForestImporter reads the files and maps the columns, and this code builds typed results
 * from its rows. Each flow has two steps: first analyze the bytes against a schema, then
 * materialize that analysis with an optional manual column mapping and a fallback coordinate
 * system. During materialization every row's coordinates go through coordenadasDe, and a fresh
 * CuentaDeCoordenadas tallies the outcomes into a ResumenDeCoordenadas. The remaining functions
 * pass straight through to the table readers and text parsers.
 */
package com.talbetec.data

import com.talbetec.data.coordenadas.SistemaEnTexto
import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.FilaImportada
import com.talbetec.data.importer.FlexibleForestImporter
import com.talbetec.data.importer.ForestSchemas
import com.talbetec.data.importer.HojaTabular
import com.talbetec.data.importer.ImportField
import com.talbetec.data.importer.ImportText
import com.talbetec.data.importer.ProblemaFila
import com.talbetec.data.importer.ResultadoImportacion
import com.talbetec.data.importer.TabularSource
import kotlin.math.abs

object InventoryImport {

    /** Una posición de árbol leída de un archivo: su número, su unidad y su latitud y longitud. */
    data class PosicionImportada(
        val numero: Int,
        val unidad: String,
        val lat: Double,
        val lon: Double
    )

    /**
     * dap becomes 0.0 when the cell is empty or unparsable, while lat and lon stay null for any
     * row whose coordinate outcome is not a Punto.
     */
    data class ImportedTree(val numero: Int, val especie: String, val dap: Double, val alt: Double?, val clase: Int?, val defectoPorcentaje: Double?, val observacion: String, val lat: Double? = null, val lon: Double? = null)
    data class ResultadoInventario(
        val arboles: List<ImportedTree>,
        val problemas: List<ProblemaFila>,
        val analisis: AnalisisImportacion,
        val filasAnalizadas: Int,
        val coordenadas: ResumenDeCoordenadas = ResumenDeCoordenadas(),
    )

    /** Cómo quedaron las coordenadas al materializar. */
    data class ResumenDeCoordenadas(
        val conCoordenadas: Int = 0,
        val xySinSistema: Int = 0,
        val invalidas: Int = 0,
        val sistemas: Set<Int> = emptySet()
    )

    /**
     * The result feeds materializar; analizarPosiciones is the same step with a different schema.
     */
    fun analizar(bytes: ByteArray, fileName: String): AnalisisImportacion =
        FlexibleForestImporter.analizar(bytes, fileName, ForestSchemas.inventarioGeneral)

    /**
     * [crsOverride] es el EPSG de las X/Y proyectadas cuando ninguna fila dice su sistema; las
     * latitudes y longitudes no lo necesitan.
     */
    fun materializar(
        analisis: AnalisisImportacion,
        mapeoManual: Map<ImportField, Int> = emptyMap(),
        crsOverride: Int? = null,
    ): ResultadoInventario {
        val resultado = FlexibleForestImporter.materializar(analisis, mapeoManual)
        /**
         * A new tally for every call, so the summary describes only this materialization.
         */
        val conteo = CuentaDeCoordenadas()
        return ResultadoInventario(
            resultado.arboles(crsOverride, conteo), resultado.problemas, resultado.analisis, resultado.filasAnalizadas,
            conteo.resumen(),
        )
    }

    /**
     * Lee una tabla de POSICIONES DE ÁRBOLES (una fila por árbol, con su unidad
     * y su latitud/longitud).
     *
     * A diferencia de [analizar], usa [ForestSchemas.posicionesDeArboles].
     */
    fun analizarPosiciones(bytes: ByteArray, fileName: String): AnalisisImportacion =
        FlexibleForestImporter.analizar(bytes, fileName, ForestSchemas.posicionesDeArboles)

    /**
     * Unlike materializar, rows are dropped rather than numbered or kept without a location, so
     * the output can be shorter than filasAnalizadas.
     */
    fun posiciones(
        analisis: AnalisisImportacion,
        mapeoManual: Map<ImportField, Int> = emptyMap(),
        crsOverride: Int? = null
    ): ResultadoPosiciones {
        val resultado = FlexibleForestImporter.materializar(analisis, mapeoManual)
        val conteo = CuentaDeCoordenadas()
        val posiciones = resultado.filas.mapNotNull { fila ->
            val numero = fila.entero(ImportField.NUMERO_ARBOL)?.takeIf { it > 0 } ?: return@mapNotNull null
            val punto = coordenadasDe(fila, crsOverride)
                .also { conteo.anotar(it) } as? Coordenada.Punto ?: return@mapNotNull null
            PosicionImportada(
                numero = numero,
                unidad = fila.texto(ImportField.PARCELA).trim(),
                lat = punto.lat,
                lon = punto.lon
            )
        }
        return ResultadoPosiciones(
            posiciones = posiciones,
            problemas = resultado.problemas,
            analisis = resultado.analisis,
            filasAnalizadas = resultado.filasAnalizadas,
            coordenadas = conteo.resumen()
        )
    }

    /**
     * problemas only carries what the importer reported; rows skipped for a missing number or
     * point are not added to it.
     */
    data class ResultadoPosiciones(
        val posiciones: List<PosicionImportada>,
        val problemas: List<ProblemaFila>,
        val analisis: AnalisisImportacion,
        val filasAnalizadas: Int,
        val coordenadas: ResumenDeCoordenadas
    )

    /**
     * No manual mapping and no crsOverride, so projected X/Y with no system written on the row end
     * up counted as xySinSistema.
     */
    fun parseDetallado(bytes: ByteArray, fileName: String): ResultadoInventario =
        materializar(analizar(bytes, fileName))

    fun parse(bytes: ByteArray, fileName: String): List<ImportedTree> = parseDetallado(bytes, fileName).arboles

    private fun ResultadoImportacion.arboles(crsOverride: Int?, conteo: CuentaDeCoordenadas): List<ImportedTree> {
        // Rows without a tree number continue the numbering after the last one seen.
        var correlativo = 1
        return filas.map { fila ->
            val numero = fila.entero(ImportField.NUMERO_ARBOL) ?: correlativo
            // correlativo never goes down. For rows numbered 5, blank, 3, blank the results are 5,
            // 6, 3, 8, because after the 3 the counter is max(8, 4) = 8. Numbers written in the
            // file can still repeat assigned ones.
            correlativo = maxOf(correlativo + 1, numero + 1)
            val coordenada = coordenadasDe(fila, crsOverride).also { conteo.anotar(it) }
            ImportedTree(
                numero = numero,
                especie = fila.especie(),
                dap = fila.numero(ImportField.DAP) ?: 0.0,
                alt = fila.numero(ImportField.ALTURA),
                clase = fila.entero(ImportField.CLASE),
                defectoPorcentaje = fila.numero(ImportField.DEFECTO),
                observacion = fila.texto(ImportField.OBSERVACION),
                lat = (coordenada as? Coordenada.Punto)?.lat,
                lon = (coordenada as? Coordenada.Punto)?.lon,
            )
        }
    }

    /**
     * Mutable tally shared by the row loop of one materialization; outside code can read the
     * counters but not set them.
     */
    private class CuentaDeCoordenadas {
        var conCoordenadas = 0
            private set
        var xySinSistema = 0
            private set
        var invalidas = 0
            private set
        private val sistemas = mutableSetOf<Int>()

        /**
         * Ninguna counts nowhere, and sistemas only gains codes from converted projected points.
         */
        fun anotar(coordenada: Coordenada) {
            when (coordenada) {
                is Coordenada.Punto -> {
                    conCoordenadas++
                    coordenada.epsg?.let(sistemas::add)
                }
                Coordenada.SinSistema -> xySinSistema++
                Coordenada.Invalida -> invalidas++
                Coordenada.Ninguna -> Unit
            }
        }

        /**
         * toSet builds a new set, so the returned summary is not tied to this tally's mutable set.
         */
        fun resumen() = ResumenDeCoordenadas(
            conCoordenadas = conCoordenadas,
            xySinSistema = xySinSistema,
            invalidas = invalidas,
            sistemas = sistemas.toSet()
        )
    }

    // epsg no nulo sólo cuando la coordenada salió de una X/Y PROYECTADA convertida a
    // mano.
    private sealed interface Coordenada {
        data class Punto(val lat: Double, val lon: Double, val epsg: Int?) : Coordenada
        // Hay X/Y pero falta el sistema; se trata distinto de Invalida, que es una
        // celda con basura.
        data object SinSistema : Coordenada
        /**
         * Covers out-of-range or zero-zero degrees, UTM eastings outside the accepted band and
         * conversions that throw or return null.
         */
        data object Invalida : Coordenada
        /**
         * The row has neither a latitude/longitude pair nor an X/Y pair.
         */
        data object Ninguna : Coordenada
    }

    private fun coordenadasDe(fila: FilaImportada, crsOverride: Int?): Coordenada {
        val latitud = fila.numero(ImportField.LATITUD)
        val longitud = fila.numero(ImportField.LONGITUD)
        // Both values are needed; a lone latitude falls through to X/Y. A bad pair such as 0,0
        // returns Invalida here without trying X/Y.
        if (latitud != null && longitud != null) return punto(latitud, longitud, epsg = null)

        val x = fila.numero(ImportField.X)
        val y = fila.numero(ImportField.Y)
        // A pair within ±180 and ±90 is read as degrees with Y as latitude, so x = -70.6, y =
        // -33.4 becomes lat -33.4, lon -70.6.
        if (x == null || y == null) return Coordenada.Ninguna

        // Algunos archivos guardan x/y en grados pero con nombres de proyección.
        if (kotlin.math.abs(x) <= 180.0 && kotlin.math.abs(y) <= 90.0) return punto(y, x, epsg = null)

        // A system written on the row wins over the caller's crsOverride; with neither, the row
        // counts as X/Y without a system rather than invalid.
        val epsg = sistemaDeLaFila(fila) ?: crsOverride ?: return Coordenada.SinSistema
        // For example x = 50000 with a code in the UTM ranges gives Invalida without calling the
        // converter; codes outside those ranges skip this check.
        if (epsg.esUtm() && x !in 100_000.0..900_000.0) return Coordenada.Invalida
        // GTM is passed under the ESRI authority; every other code goes as EPSG.
        val crs = if (epsg == GTM) "ESRI:$GTM" else "EPSG:$epsg"
        val wgs84 = runCatching { ShapefileCrs.toWgs84(x, y, crs) }.getOrNull() ?: return Coordenada.Invalida
        // Converted points still go through punto's range check and keep their code for the
        // summary's sistemas.
        return punto(wgs84.lat, wgs84.lon, epsg)
    }

    /** Sólo admite un punto real sobre la Tierra: un 0,0 "válido" ubicaría al árbol
     *  en medio del océano en vez de avisar que el archivo está mal. */
    private fun punto(latitud: Double, longitud: Double, epsg: Int?): Coordenada =
        if (latitud.isFinite() && longitud.isFinite() &&
            latitud in -90.0..90.0 && longitud in -180.0..180.0 &&
            (abs(latitud) >= 1e-9 || abs(longitud) >= 1e-9)
        ) Coordenada.Punto(latitud, longitud, epsg) else Coordenada.Invalida

    private fun Int.esUtm(): Boolean =
        this in 32601..32660 || this in 32701..32760 || this in 26701..26722 || this in 26901..26923

    /**
     * An EPSG code found in the CRS text wins. Otherwise a zone is taken from the ZONA_UTM cell or
     * else the CRS text, and it returns null only when neither yields a zone.
     */
    private fun sistemaDeLaFila(fila: FilaImportada): Int? {
        val crs = fila.texto(ImportField.CRS)
        if (crs.isNotBlank()) SistemaEnTexto.epsgEnTexto(crs)?.let { return it }
        val zona = SistemaEnTexto.zonaDeCelda(fila.texto(ImportField.ZONA_UTM))
            ?: SistemaEnTexto.zonaDeCelda(crs) ?: return null
        // An ambiguous zone letter or an unknown hemisphere is treated as north.
        val norte = if (zona.letraAmbigua) true else zona.norte ?: true
        // Datum comes from the CRS text and defaults to WGS84.
        val datum = SistemaEnTexto.datumEnTexto(crs) ?: SistemaEnTexto.DatumEscrito.WGS84
        return SistemaEnTexto.epsgUtm(zona.numero, norte, datum)
    }

    /**
     * Can come from the row or from crsOverride; coordenadasDe checks for it to pick the authority
     * prefix.
     */
    private const val GTM = 103598


    internal fun parseDbf(bytes: ByteArray): List<List<String>> = DbfTableReader.read(bytes).rows

    fun leerHojas(bytes: ByteArray, fileName: String): List<HojaTabular> =
        TabularSource.leer(bytes, fileName)

    fun parseTable(bytes: ByteArray, fileName: String): List<List<String>> {
        // Uses the sheet with the most non-blank rows.
        val hoja = TabularSource.leer(bytes, fileName)
            .maxByOrNull { hoja -> hoja.filas.count { fila -> fila.any { it.isNotBlank() } } }
        // With no sheets maxByOrNull gives null and the result is empty; on a tie the first sheet
        // with the highest count is used.
        return hoja?.filas ?: emptyList()
    }

    /**
     * These internal helpers forward unchanged to ImportText and TabularSource.
     */
    internal fun normalizeHeader(value: String): String = ImportText.normalizar(value)

    internal fun parseFlexibleNumber(value: String): Double? = ImportText.numero(value)

    internal fun parseFlexibleArea(value: String): Double? = ImportText.area(value)

    internal fun parseCsv(text: String): List<List<String>> = TabularSource.leerCsv(text)
}
