package com.talbetec.data

import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.FilaImportada
import com.talbetec.data.importer.FlexibleForestImporter
import com.talbetec.data.importer.ForestSchemas
import com.talbetec.data.importer.ImportException
import com.talbetec.data.importer.ImportField
import com.talbetec.data.importer.ImportText
import com.talbetec.data.importer.ProblemaFila
import com.talbetec.data.importer.TableRegion

/**
 * Importador de premuestreo tolerante. Puente sobre [FlexibleForestImporter] con el
 * esquema de premuestreo.
 *
 * Formato de salida:
 *  - una fila por árbol con DAP + ESPECIE → se agrupa en una ParcelaPre por PARCELA;
 *  - diámetros → distribución sobre las 146 clases de ParcelaPre.clases()
 *    en ConteoEspecie, acumulando por especie;
 *  - árboles tipo (especie, DAP, ALTURA, EDAD) de las dos primeras filas de cada parcela;
 *  - ESTRATO si viene; área o radio de la fila o del preámbulo si vienen, si no 500 m².
 */
object PremuestreoImport {

    private const val AREA_POR_DEFECTO_M2 = 500.0

    /**
     * Diagnóstico previo: ¿parece una BOLETA de conteos (columnas por clase o
     * campos DAP1/ESP1 por columna)? Revisa las primeras 60 filas.
     */
    fun esBoletaDeConteos(filas: List<List<String>>): Boolean =
        filas.take(60).any { fila ->
            val cel = fila.map { ImportText.normalizar(it) }
            // Cells are normalized first, so headers like "Clase 12" can match.
            cel.any { it.matches(Regex("(?:c|clase|class)\\d{1,3}")) } ||
            cel.any { it in setOf("dap1", "dbh1", "esp1", "especie1", "species1") }
        }

    /**
     * Analiza un archivo de premuestreo → [AnalisisImportacion].
     */
    fun analizar(bytes: ByteArray, nombreArchivo: String, parcelaActiva: Int? = null): AnalisisImportacion {
        // Campos que se dan por aportados aunque el archivo no los traiga: la parcela
        // (si hay una activa), el área y el radio.
        val aportados = buildSet {
            // Area and radius always count as supplied, because construir falls back to the
            // preamble or 500 m².
            if (parcelaActiva != null) add(ImportField.PARCELA)
            add(ImportField.AREA_PARCELA)
            add(ImportField.RADIO_PARCELA)
        }
        return FlexibleForestImporter.analizar(bytes, nombreArchivo, ForestSchemas.premuestreo, aportados)
    }

    /** Salida de [construir]: parcelas de premuestreo + el reporte del crudo. */
    data class Resultado(
        val parcelas: List<ParcelaPre>,
        val problemas: List<ProblemaFila>,
        val filasAnalizadas: Int
    )

    /**
     * Materializa el [AnalisisImportacion] a [ParcelaPre] agrupando por PARCELA
     * (área/radio de la fila o del preámbulo; si no hay área → [AREA_POR_DEFECTO_M2]; estrato).
     */
    fun construir(
        analisis: AnalisisImportacion,
        parcelaActiva: Int? = null,
        mapeoManual: Map<ImportField, Int> = emptyMap()
    ): Resultado {
        val resultado = FlexibleForestImporter.materializar(analisis, mapeoManual)
        /**
         * Zero materialized rows is an error, so no empty result is ever returned.
         */
        if (resultado.filas.isEmpty()) throw ImportException("No se encontraron árboles válidos en el archivo.")

        // Área global por defecto desde el preámbulo (área, o radio → π·r²).
        val pre = analisis.region.preambulo
        /**
         * Preamble area wins over preamble radius. The radius must be positive, e.g. 10 m gives
         * about 314.16 m².
         */
        val areaPre = TableRegion.delPreambulo(pre, ImportField.AREA_PARCELA)?.let { ImportText.area(it) }
            ?: TableRegion.delPreambulo(pre, ImportField.RADIO_PARCELA)?.let { ImportText.numero(it) }
                ?.takeIf { it > 0 }?.let { Math.PI * it * it }

        val clases = ParcelaPre.clases()
        val grupos = LinkedHashMap<Int, MutableList<FilaImportada>>()
        var auto = resultado.filas.mapNotNull { it.identificador(ImportField.PARCELA) }.maxOrNull() ?: 0
        for (f in resultado.filas) {
            // Rows with no PARCELA go to the active plot when there is one. Otherwise each such
            // row gets its own plot number from a counter starting above the highest explicit plot.
            val parcela = f.identificador(ImportField.PARCELA) ?: parcelaActiva ?: ++auto
            grupos.getOrPut(parcela) { mutableListOf() }.add(f)
        }

        /**
         * Plots come out sorted by number. Rows inside each plot keep file order, so "first two
         * rows" means the first two in the file.
         */
        val parcelas = grupos.entries.sortedBy { it.key }.map { (numero, filas) ->
            val area = filas.firstNotNullOfOrNull { fila ->
                fila.numero(ImportField.AREA_PARCELA)?.takeIf { it > 0 }
                    ?: fila.numero(ImportField.RADIO_PARCELA)?.takeIf { it > 0 }?.let { Math.PI * it * it }
            } ?: areaPre ?: AREA_POR_DEFECTO_M2

            // Árboles tipo: las dos primeras filas de la parcela que traen DAP.
            val arbolesTipo = filas.take(2).mapNotNull { f ->
                val dap = f.numero(ImportField.DAP) ?: return@mapNotNull null
                ArbolTipo(
                    especie = f.especie().ifBlank { "POO" }, dap = dap,
                    altura = f.numero(ImportField.ALTURA) ?: 0.0,
                    edad = f.numero(ImportField.EDAD) ?: 0.0
                )
            }.toMutableList()

            // Distribución por especie sobre 146 clases.
            val distrib = linkedMapOf<String, MutableList<Int>>()
            for (f in filas) {
                val dap = f.numero(ImportField.DAP) ?: continue
                val especie = f.especie().ifBlank { "POO" }

                // Índice de clase: ceil((dap − 10) / 2), con clamp al rango de ParcelaPre.clases().
                val clase = Math.ceil((dap - 10.0) / 2.0).toInt().coerceIn(0, clases.lastIndex)
                // Each species gets its own 146-count vector the first time it appears.
                val vector = distrib.getOrPut(especie) { MutableList(146) { 0 } }
                vector[clase] = vector[clase] + 1
            }

            // Uses the first non-blank stratum in the plot, or an empty string if none.
            val estrato = filas.firstNotNullOfOrNull { it.texto(ImportField.ESTRATO)?.takeIf { t -> t.isNotBlank() } }.orEmpty()
            ParcelaPre(
                numero = numero,
                estrato = estrato,
                areaM2 = area,
                sitio = pre[ImportText.normalizar("sitio")].orEmpty(),
                municipio = pre[ImportText.normalizar("municipio")].orEmpty(),
                tecnico = pre[ImportText.normalizar("tecnico")].orEmpty(),
                fecha = pre[ImportText.normalizar("fecha")].orEmpty(),
                datum = pre[ImportText.normalizar("datum")]?.takeIf { it.isNotBlank() } ?: "WGS84",
                arbolesTipo = arbolesTipo,
                conteos = distrib.map { (especie, v) -> ConteoEspecie(especie = especie, conteos = v) }.toMutableList()
            )
        }
        return Resultado(parcelas, resultado.problemas, resultado.filasAnalizadas)
    }
}
