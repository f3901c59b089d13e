/*
 * Turns the rows of a field tally into sample plot records and their tree records, and returns
 * them without saving anything. esquema picks the schema for the plot shape and drops the fields
 * the Contexto already supplies. analizar hands that schema to FlexibleForestImporter. construir
 * takes an already parsed ResultadoImportacion and groups its rows by plot number. Each row's area
 * comes from the row, then the preamble, then the configured value, and every plot then gets the
 * most frequent area.
 */
package com.talbetec.data.importer

import com.talbetec.data.squareplot.SquareInventoryMetadata
import com.talbetec.data.squareplot.SquarePlotAssessmentState
import com.talbetec.data.squareplot.SquarePlotRecord
import com.talbetec.data.squareplot.SquareTreeRecord
import java.util.Locale

/**
 * Traduce un listado del trabajo de campo a parcelitas de muestreo, con sus árboles dentro,
 * reutilizando el análisis del importador flexible.
 *
 * Este importador no escribe nada: solo devuelve el resultado.
 */
object PlotImport {

    /** Forma geométrica de la parcela que se está capturando. */
    enum class Forma { CUADRADA, CIRCULAR }

    /**
     * Esquema según la forma de la parcela. Los campos que aporta el contexto (parcela activa,
     * superficie configurada) no se exigen como obligatorios en el archivo.
     */
    fun esquema(contexto: Contexto): ImportSchema {
        // Only the plot shape chooses the base schema; the area, plot number and preamble do not
        // affect it.
        val esquemaBase = when (contexto.forma) {
            Forma.CUADRADA -> ForestSchemas.parcelaCuadrada
            Forma.CIRCULAR -> ForestSchemas.parcelaCircular
        }
        return esquemaBase.conContexto(contexto.camposAportados())
    }

    data class Contexto(
        val forma: Forma,
        val areaConfiguradaM2: Double? = null,
        val parcelaActiva: Int? = null,
    ) {
        /** Campos que el contexto ya aporta y que por eso no hace falta leer del archivo. */
        fun camposAportados(): Set<ImportField> = buildSet {
            // A configured area of zero or less counts as missing, so none of the area fields are
            // supplied and the file must still provide one. When the area is supplied, all three
            // area fields are added, whatever the shape.
            if (parcelaActiva != null) add(ImportField.PARCELA)
            if (areaConfiguradaM2 != null && areaConfiguradaM2 > 0.0) {
                add(ImportField.AREA_PARCELA)
                add(ImportField.RADIO_PARCELA)
                add(ImportField.LADO_PARCELA)
            }
        }
    }

    /**
     * The same camposAportados set builds the schema and is also passed as the importer's context,
     * so both see the same supplied fields.
     */
    fun analizar(
        bytes: ByteArray,
        nombreArchivo: String,
        contexto: Contexto,
    ): AnalisisImportacion =
        FlexibleForestImporter.analizar(
            bytes = bytes,
            nombreArchivo = nombreArchivo,
            esquema = esquema(contexto),
            contexto = contexto.camposAportados(),
        )

    data class ResumenParcela(val numero: Int, val arboles: Int, val areaM2: Double)

    data class ResultadoParcelas(
        val parcelas: List<SquarePlotRecord>,
        val arboles: List<SquareTreeRecord>,
        /** Superficie oficial que se aplicará a todas las parcelitas capturadas. */
        val areaM2: Double,
        /** Metadatos del preámbulo (sitio, municipio, técnico...). */
        val metadatos: SquareInventoryMetadata,
        val problemas: List<ProblemaFila>,
        val resumen: List<ResumenParcela>,
        val avisos: List<AvisoImportacion>,
        val filasAnalizadas: Int,
    )

    /**
     * Construye las parcelitas y sus árboles. La superficie sigue esta prioridad:
     * área, lado o radio de la fila > preámbulo > configurada.
     */
    fun construir(resultado: ResultadoImportacion, contexto: Contexto): ResultadoParcelas {
        val avisos = mutableListOf<AvisoImportacion>()
        val problemas = resultado.problemas.toMutableList()
        val preambulo = resultado.analisis.region.preambulo

        // The preamble area is parsed with ImportText.area, while the radius and side are parsed
        // with ImportText.numero.
        val areaPreambulo = TableRegion.delPreambulo(preambulo, ImportField.AREA_PARCELA)
            ?.let(ImportText::area)
        val radioPreambulo = TableRegion.delPreambulo(preambulo, ImportField.RADIO_PARCELA)
            ?.let(ImportText::numero)
        val ladoPreambulo = TableRegion.delPreambulo(preambulo, ImportField.LADO_PARCELA)
            ?.let(ImportText::numero)
        // This area is worked out once per file and used for every row that gives no usable area
        // of its own.
        val areaDelPreambulo = areaDe(areaPreambulo, radioPreambulo, ladoPreambulo, contexto.forma)

        // numero → parcela; orden estable por número al final.
        val parcelas = LinkedHashMap<Int, SquarePlotRecord>()
        val arboles = mutableListOf<SquareTreeRecord>()
        val areasVistas = LinkedHashMap<Int, Double>()
        val arbolesPorParcela = LinkedHashMap<Int, Int>()
        // This is used only when a row has no plot number and there is no active plot, so such
        // rows become plots 1, 2, 3 in order.
        var parcelaSiguiente = 0

        resultado.filas.forEach { fila ->
            val numero = fila.identificador(ImportField.PARCELA)
                ?: contexto.parcelaActiva
                ?: ++parcelaSiguiente
            // A row with a plot number of zero or below is recorded as a problem and skipped, so
            // it adds no plot and no tree.
            if (numero <= 0) {
                problemas += ProblemaFila(
                    fila.numeroFila,
                    fila.etiqueta,
                    "el número de parcela \"${fila.texto(ImportField.PARCELA)}\" no es válido",
                )
                return@forEach
            }
            // For example, a square row with no area and a side of 20 gives 400 m², even when the
            // preamble or the configuration gives another value.
            val areaFila = areaDe(
                fila.numero(ImportField.AREA_PARCELA),
                fila.numero(ImportField.RADIO_PARCELA),
                fila.numero(ImportField.LADO_PARCELA),
                contexto.forma,
            ) ?: areaDelPreambulo ?: contexto.areaConfiguradaM2

            val areaFinal = areaFila
            // The row is skipped when no source gives a positive area, so it adds neither a plot
            // nor a tree.
            if (areaFinal == null || areaFinal <= 0.0) {
                problemas += ProblemaFila(
                    fila.numeroFila,
                    fila.etiqueta,
                    "no se pudo determinar la superficie de la parcela $numero",
                )
                return@forEach
            }

            // Only the first area seen for a plot number is kept; later rows of the same plot
            // cannot change it.
            areasVistas.putIfAbsent(numero, areaFinal)
            // The stratum and coordinate of a plot come from its first valid row; values on later
            // rows of that plot are ignored.
            parcelas.putIfAbsent(
                numero,
                SquarePlotRecord(
                    id = "parcela-$numero",
                    number = numero,
                    areaM2 = areaFinal,
                    stratum = fila.texto(ImportField.ESTRATO),
                    coordinate = coordenada(fila),
                    assessmentState = SquarePlotAssessmentState.COMPLETED,
                ),
            )

            val especie = fila.especie()
            // The species code falls back to the species name when blank. A missing DBH becomes
            // 0.0, and a height of zero or less becomes null.
            arboles += SquareTreeRecord(
                plotId = "parcela-$numero",
                subplotId = fila.texto(ImportField.SUBPARCELA).ifBlank { null },
                speciesCode = fila.texto(ImportField.CODIGO_ESPECIE).ifBlank { especie },
                speciesName = especie,
                dbhCm = fila.numero(ImportField.DAP) ?: 0.0,
                heightM = fila.numero(ImportField.ALTURA)?.takeIf { it > 0.0 },
                ageYears = fila.numero(ImportField.EDAD),
                status = fila.texto(ImportField.ESTADO),
                notes = fila.texto(ImportField.OBSERVACION),
                volumeOverrideM3 = fila.numero(ImportField.VOLUMEN),
            )
            arbolesPorParcela[numero] = (arbolesPorParcela[numero] ?: 0) + 1
        }

        // areasVistas holds one area per plot, so this counts plots, not trees. For example, plots
        // with 400, 400 and 500 give 400, and a tie goes to the area met first. With no valid
        // plots, the configured area is used, or else 0.0.
        val areasDistintas = areasVistas.values.distinct()
        val areaComun = areasVistas.values.groupingBy { it }.eachCount()
            .maxByOrNull { it.value }?.key ?: contexto.areaConfiguradaM2 ?: 0.0
        // The warning appears only when at least two plots disagree on their area.
        if (areasDistintas.size > 1) {
            avisos += AvisoImportacion(
                Severidad.ADVERTENCIA,
                "El archivo trae parcelas de distinta superficie; se usó ${formatear(areaComun)} " +
                    "m² para todo el inventario, que es lo que admite este tipo de muestreo.",
            )
        }

        // Todo vive en un mismo inventario: se unifica con la superficie más frecuente.
        val parcelasFinales = parcelas.values
            .map { it.copy(areaM2 = areaComun) }
            .sortedBy { it.number }

        val metadatos = metadatosDe(preambulo)
        // The summary is sorted by plot number, and each entry carries the common area, not the
        // plot's own area.
        val resumen = arbolesPorParcela.entries.sortedBy { it.key }
            .map { (numero, total) -> ResumenParcela(numero, total, areaComun) }

        // The analysis warnings come first, followed by the warnings raised while building.
        return ResultadoParcelas(
            parcelas = parcelasFinales,
            arboles = arboles,
            areaM2 = areaComun,
            metadatos = metadatos,
            problemas = problemas,
            resumen = resumen,
            avisos = resultado.analisis.avisos + avisos,
            filasAnalizadas = resultado.filasAnalizadas,
        )
    }

    /**
     * A positive explicit area always wins. Otherwise a square plot uses side², ignoring the
     * radius, and a circular plot uses πr², ignoring the side; for example, a radius of 10 gives
     * about 314.16 m².
     */
    private fun areaDe(area: Double?, radio: Double?, lado: Double?, forma: Forma): Double? =
        when {
            area != null && area > 0.0 -> area
            forma == Forma.CUADRADA -> lado?.takeIf { it > 0.0 }?.let { it * it }
            else -> radio?.takeIf { it > 0.0 }?.let { Math.PI * it * it }
        }

    /**
     * Latitude and longitude come before X and Y. Each pair needs both halves filled in, and with
     * neither pair complete the coordinate is empty.
     */
    private fun coordenada(fila: FilaImportada): String {
        val lat = fila.texto(ImportField.LATITUD)
        val lon = fila.texto(ImportField.LONGITUD)
        if (lat.isNotBlank() && lon.isNotBlank()) return "$lat, $lon"
        val x = fila.texto(ImportField.X)
        val y = fila.texto(ImportField.Y)
        return if (x.isNotBlank() && y.isNotBlank()) "$x, $y" else ""
    }

    /**
     * Each field tries several key names in order. The CRS defaults to WGS84 when no matching key
     * gives a value.
     */
    private fun metadatosDe(preambulo: Map<String, String>) = SquareInventoryMetadata(
        site = valorPreambulo(preambulo, "sitio", "site", "finca", "predio"),
        municipality = valorPreambulo(preambulo, "municipio", "municipality", "county"),
        technician = valorPreambulo(
            preambulo,
            "tecnico",
            "técnico",
            "technician",
            "brigada",
            "observador",
        ),
        date = valorPreambulo(preambulo, "fecha", "date"),
        stratum = valorPreambulo(preambulo, "estrato", "stratum", "rodal"),
        crs = valorPreambulo(preambulo, "crs", "datum", "sistema de coordenadas")
            .ifBlank { "WGS84" },
        notes = valorPreambulo(preambulo, "notas", "notes", "observaciones"),
    )

    /**
     * Keys are normalised before lookup. The first key that exists in the map wins, even when its
     * value is blank, and later keys are not tried.
     */
    private fun valorPreambulo(preambulo: Map<String, String>, vararg claves: String): String =
        claves.firstNotNullOfOrNull { preambulo[ImportText.normalizar(it)] }.orEmpty()

    /**
     * Whole numbers print with no decimals, and others print with two decimals and a dot, for
     * example 400.0 gives "400" and 314.159 gives "314.16".
     */
    private fun formatear(valor: Double): String =
        if (valor % 1.0 == 0.0) {
            valor.toLong().toString()
        } else {
            java.lang.String.format(Locale.US, "%.2f", valor)
        }
}
