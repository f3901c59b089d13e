/*
 * Turns a remeasurement spreadsheet into tree measurements in two calls: `analizar` runs the
 * generic importer with the remeasurement schema, and after the user reviews that analysis,
 * `construir` materializes the rows and converts each one to a `Medicion`. A row with no usable
 * year, or a live tree with no diameter, becomes a `ProblemaFila` instead of a measurement. For
 * each plot it also keeps the first declared area in hectares and averages the planting years
 * estimated from tree age.
 */
package com.talbetec.data

import com.talbetec.calc.Remedicion
import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.FilaImportada
import com.talbetec.data.importer.FlexibleForestImporter
import com.talbetec.data.importer.ForestSchemas
import com.talbetec.data.importer.ImportField
import com.talbetec.data.importer.ImportText
import com.talbetec.data.importer.ProblemaFila

/**
 * Lector de remedición de tablas.
 * Flujo: [analizar], [FlexibleForestImporter.materializar] y [construir].
 */
object RemedicionImport {

    data class Leido(
        val mediciones: List<Remedicion.Medicion>,
        val superficies: Map<String, Double>,       // ha por parcela si se declaró
        val plantacion: Map<String, Double>,        // año de plantación estimado
        val problemas: List<ProblemaFila>,
        val filasAnalizadas: Int,
    )

    /** Analiza encabezados y filas con el esquema de remedición. */
    fun analizar(
        bytes: ByteArray,
        nombreArchivo: String,
        superficieConocida: Boolean,
    ): AnalisisImportacion = FlexibleForestImporter.analizar(
        bytes,
        nombreArchivo,
        ForestSchemas.remedicion,
        buildSet {
            /**
             * When the area is known, the area, radius and side fields go into the set handed to
             * the importer; otherwise the set is empty.
             */
            if (superficieConocida) {
                addAll(
                    setOf(
                        ImportField.AREA_PARCELA,
                        ImportField.RADIO_PARCELA,
                        ImportField.LADO_PARCELA,
                    ),
                )
            }
        },
    )

    /** Convierte un análisis revisado por el usuario en mediciones tolerantes. */
    fun construir(analisis: AnalisisImportacion): Leido {
        val archivo = FlexibleForestImporter.materializar(analisis)

        // Problems from materializing come first; row problems and the duplicate notice are
        // appended after them.
        val problemas = archivo.problemas.toMutableList()
        val mediciones = mutableListOf<Remedicion.Medicion>()
        val superficies = linkedMapOf<String, Double>()
        // Each plot keeps a list so the estimates from several rows can be averaged at the end.
        val plantaciones = linkedMapOf<String, MutableList<Double>>()

        for (fila in archivo.filas) {
            val parcela = fila.texto(ImportField.PARCELA).trim()
            val arbol = fila.texto(ImportField.NUMERO_ARBOL).trim()
            val anio = anioDe(fila)

            // A row without a year is reported and skipped, so it adds no measurement, area or
            // planting year.
            if (anio == null) {
                problemas += ProblemaFila(
                    fila.numeroFila,
                    fila.etiqueta,
                    "falta el año de la medición o no se entiende la fecha",
                )
                continue
            }

            // A zero or negative diameter counts as absent, which also affects the status fallback
            // below.
            val dap = fila.numero(ImportField.DAP)?.takeIf { it > 0 }
            val estadoTexto = fila.texto(ImportField.ESTADO)
            val estado = estado(estadoTexto, dap)

            // This case only arises when the text explicitly says alive, because blank or
            // unrecognized text with no diameter yields NO_ENCONTRADO.
            if (estado == Remedicion.Estado.VIVO && dap == null) {
                problemas += ProblemaFila(
                    fila.numeroFila,
                    fila.etiqueta,
                    "un árbol vivo necesita su diámetro",
                )
                continue
            }

            mediciones += Remedicion.Medicion(
                parcela = parcela,
                arbol = arbol,
                especie = fila.especie(),
                anio = anio,
                dapCm = dap,
                alturaM = fila.numero(ImportField.ALTURA)?.takeIf { it > 0 },
                estado = estado,
            )

            // `putIfAbsent` means the first row with a positive size wins for each plot, and later
            // differing values are ignored silently.
            superficieDe(fila)?.let { ha -> superficies.putIfAbsent(parcela, ha) }

            // The planting year is the measurement year minus the age; for example, 2020.5 − 12
            // gives 2008.5.
            fila.numero(ImportField.EDAD)
                ?.takeIf { it > 0 }
                ?.let { edad -> plantaciones.getOrPut(parcela) { mutableListOf() } += anio - edad }
        }

        // The first occurrence per plot, tree and year is kept; the year is a Double, so 2020.0
        // and 2020.5 count as different years.
        val conservadas = mediciones
            .distinctBy { Triple(it.parcela, it.arbol, it.anio) }
        if (conservadas.size < mediciones.size) {
            // Row number 0 with the label "Archivo" marks a notice about the whole file rather
            // than one row.
            problemas += ProblemaFila(
                0,
                "Archivo",
                "${mediciones.size - conservadas.size} mediciones repetidas del mismo árbol " +
                    "y año; se conservó la primera de cada una",
            )
        }

        // Planting estimates are averaged per plot; for example, 2008.5 and 2009.5 give 2009.0.
        return Leido(
            mediciones = conservadas,
            superficies = superficies,
            plantacion = plantaciones.mapValues { it.value.average() },
            problemas = problemas,
            filasAnalizadas = archivo.filasAnalizadas,
        )
    }

    /**
     * Tries the explicit year field first, then the date text as a plain number from 1800 to 2200,
     * then a three-part date.
     */
    internal fun anioDe(f: FilaImportada): Double? {
        f.numero(ImportField.ANIO_MEDICION)?.let { return it }

        val texto = f.texto(ImportField.FECHA).trim()
        if (texto.isEmpty()) return null
        texto.toDoubleOrNull()?.let { numero ->
            // Año escrito como número, entero o fraccionario.
            if (numero in 1800.0..2200.0) return numero
        }

        // Fecha como día/mes/año o año-mes-día.
        val partes = texto.split('-', '/', '.').map { it.trim() }.filter { it.isNotEmpty() }
        // Parts that are not numbers are dropped, so "15/mar/2021" leaves two numbers and returns
        // null.
        val numeros = partes.mapNotNull { it.toIntOrNull() }
        if (numeros.size == 3) {
            // A first part above 31 means year first (2021-03-15); otherwise the order is taken as
            // day/month/year (15/03/2021).
            val (a, m, d) = if (numeros[0] > 31) {
                Triple(numeros[0], numeros[1], numeros[2])
            } else {
                Triple(numeros[2], numeros[1], numeros[0])
            }
            if (a !in 1800..2200 || m !in 1..12 || d !in 1..31) return null
            // 30.4375 is 365.25/12, the average month length; for 15/03/2021, 2021 + (2·30.4375 +
            // 14)/365.25 gives about 2021.205.
            return a + ((m - 1) * 30.4375 + (d - 1)) / 365.25
        }
        return null
    }

    fun estado(texto: String, dap: Double?): Remedicion.Estado {
        // Exact matches are checked first, then prefixes; blank or unrecognized text falls back on
        // the diameter.
        val t = ImportText.normalizar(texto)
        if (t.isEmpty()) return if (dap != null) Remedicion.Estado.VIVO
        else Remedicion.Estado.NO_ENCONTRADO
        return when (t) {
            "vivo", "viva", "v", "alive", "live", "1", "si", "sano", "sana" -> Remedicion.Estado.VIVO
            "c", "cut", "harvested" -> Remedicion.Estado.CORTADO
            "m", "seco", "seca", "dead", "d", "0" -> Remedicion.Estado.MUERTO
            "ne", "missing", "notfound" -> Remedicion.Estado.NO_ENCONTRADO
            else -> when {
                t.startsWith("muert") -> Remedicion.Estado.MUERTO
                t.startsWith("cort") || t.startsWith("aprovech") || t.startsWith("talad") -> Remedicion.Estado.CORTADO
                t.startsWith("noencontr") || t.startsWith("perdid") -> Remedicion.Estado.NO_ENCONTRADO
                else -> if (dap != null) Remedicion.Estado.VIVO else Remedicion.Estado.NO_ENCONTRADO
            }
        }
    }

    /** Superficie de la parcela en ha, tomada del área, del radio o del lado (en m), lo primero positivo. */
    private fun superficieDe(f: FilaImportada): Double? {
        // Square metres divided by 10,000 give hectares; a 10 m radius gives about 0.0314 ha, and
        // a 20 m side gives 0.04 ha.
        f.numero(ImportField.AREA_PARCELA)?.takeIf { it > 0 }?.let { return it / 10_000.0 }
        f.numero(ImportField.RADIO_PARCELA)?.takeIf { it > 0 }?.let { return Math.PI * it * it / 10_000.0 }
        f.numero(ImportField.LADO_PARCELA)?.takeIf { it > 0 }?.let { return it * it / 10_000.0 }
        return null
    }
}
