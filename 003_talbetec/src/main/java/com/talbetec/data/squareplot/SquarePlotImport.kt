/*
 * Turns an imported file into a square-plot inventory in stages, with a context that always fixes
 * the square shape. analizar reads the bytes; previsualizar builds trees and problems for review
 * without creating anything. construir repeats that build, packs parcels, trees and metadata into
 * a SquarePlotInventory, and rejects it unless SquarePlotValidator finds no errors. Both later
 * stages pass the analysis and manual mapping through the same materializar and
 * PlotImport.construir calls, and every rejection is an ImportException.
 */
package com.talbetec.data.squareplot

import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.FlexibleForestImporter
import com.talbetec.data.importer.ImportException
import com.talbetec.data.importer.ImportField
import com.talbetec.data.importer.PlotImport
import com.talbetec.data.importer.ProblemaFila

object SquarePlotImport {

    /**
     * Preview result: only the tree count is kept, not the trees themselves.
     */
    data class Previa(
        val analisis: AnalisisImportacion,
        val arboles: Int,
        val problemas: List<ProblemaFila>,
        val resumen: List<PlotImport.ResumenParcela>,
        val filasAnalizadas: Int
    )

    data class Resultado(
        val inventario: SquarePlotInventory,
        val problemas: List<ProblemaFila>,
        val resumen: List<PlotImport.ResumenParcela>,
        val filasAnalizadas: Int
    )

    /**
     * With the defaults, the context carries no configured area and no active parcel.
     */
    fun contexto(areaConfiguradaM2: Double? = null, parcelaActiva: Int? = null) =
        PlotImport.Contexto(PlotImport.Forma.CUADRADA, areaConfiguradaM2, parcelaActiva)

    fun analizar(
        bytes: ByteArray,
        nombreArchivo: String,
        contexto: PlotImport.Contexto
    ): AnalisisImportacion = PlotImport.analizar(bytes, nombreArchivo, contexto)

    fun previsualizar(
        analisis: AnalisisImportacion,
        contexto: PlotImport.Contexto,
        mapeoManual: Map<ImportField, Int> = emptyMap()
    ): Previa {
        val parseado = PlotImport.construir(
            FlexibleForestImporter.materializar(analisis, mapeoManual),
            contexto
        )
        /**
         * The analysis returned is the one from conMapeo with the same manual mapping, not the raw
         * input.
         */
        return Previa(
            analisis = FlexibleForestImporter.conMapeo(analisis, mapeoManual),
            arboles = parseado.arboles.size,
            problemas = parseado.problemas,
            resumen = parseado.resumen,
            filasAnalizadas = parseado.filasAnalizadas
        )
    }

    fun construir(
        analisis: AnalisisImportacion,
        projectId: String,
        contexto: PlotImport.Contexto,
        mapeoManual: Map<ImportField, Int> = emptyMap(),
        objetivo: SquareInventoryObjective = SquareInventoryObjective.FOREST_STOCK,
        subdivisionLadoM: Double? = null
    ): Resultado {
        // Checked before any parsing, so a whitespace-only id fails without building anything.
        if (projectId.isBlank()) {
            throw ImportException("Selecciona el proyecto de destino antes de importar.")
        }
        val parseado = PlotImport.construir(
            FlexibleForestImporter.materializar(analisis, mapeoManual),
            contexto
        )
        if (parseado.parcelas.isEmpty()) {
            // The message appends at most the first three row problems.
            throw ImportException(
                "No se encontró ninguna parcela con árboles válidos. " +
                    parseado.problemas.take(3).joinToString(" ") { it.toString() }
            )
        }
        val inventory = SquarePlotInventory(
            projectId = projectId,
            objective = objetivo,
            geometry = SquarePlotGeometry.fromArea(parseado.areaM2),
            subdivision = subdivisionLadoM?.takeIf { it > 0.0 }?.let(::SquareSubdivision),
            frequencyUnit = SquareFrequencyUnit.PLOT,
            metadata = parseado.metadatos,
            plots = parseado.parcelas,
            trees = parseado.arboles
        )
        // Any validation error rejects the whole import, listing each message on its own line
        // after "- ".
        val validacion = SquarePlotValidator.validate(inventory)
        if (validacion.isNotEmpty()) {
            throw ImportException(
                "El inventario resultante no es válido:\n" +
                    validacion.joinToString("\n") { "- ${it.message}" }
            )
        }
        return Resultado(
            inventario = inventory,
            problemas = parseado.problemas,
            resumen = parseado.resumen,
            filasAnalizadas = parseado.filasAnalizadas
        )
    }
}
