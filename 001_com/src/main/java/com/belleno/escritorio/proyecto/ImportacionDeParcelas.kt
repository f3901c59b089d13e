/*
 * Imports an already analysed spreadsheet as plots with trees, either into an existing square or
 * multi-circular inventory or into a new one. Both aCuadradas and aCirculares follow the same
 * path. First, previa materialises the analysis and builds the records with a context from
 * contextoCuadradas or contextoCirculares, and an empty result is rejected. Next, an existing
 * destination must match the file's plot area. Then encajar gives every plot and tree a fresh id
 * and a free number before the records are stored through actualizar. For a new inventory,
 * nombreLibre picks an unused name before creation.
 */
package com.belleno.escritorio.proyecto

import com.talbetec.data.circularmulti.CircularMultiPlotImport
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord
import com.talbetec.data.circularmulti.CircularPlotGeometry
import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.FlexibleForestImporter
import com.talbetec.data.importer.ImportException
import com.talbetec.data.importer.PlotImport
import com.talbetec.data.importer.ProblemaFila
import com.talbetec.data.squareplot.SquarePlotGeometry
import com.talbetec.data.squareplot.SquarePlotImport
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord
import com.talbetec.data.squareplot.SquareTreeRecord

import java.util.Locale
import java.util.UUID

import kotlin.math.abs

/**
 * Importación de una hoja de cálculo directamente como inventario de parcelas
 * (cuadradas con árboles, o circulares múltiples con árboles): el análisis lo hace
 * el núcleo (`FlexibleForestImporter`); aquí se decide el destino —un inventario
 * existente o uno nuevo—, se materializan las parcelas y se encajan en el proyecto.
 *
 * Las parcelas cuyo número ya existe en el destino reciben el siguiente número libre.
 */
object ImportacionDeParcelas {
    // =====================================================================
    // Resultado
    // =====================================================================

    data class Hecho(
        /** Nombre del inventario donde cayó (el existente o el recién creado). */
        val inventario: String,
        val nuevo: Boolean,
        val parcelas: Int,
        val arboles: Int,
        /** Parcelas con número repetido a las que se asignó número nuevo. */
        val renumeradas: Int,
        val problemas: List<ProblemaFila>,
    )

    fun nombreDe(inv: SquarePlotInventory): String = InventariosCuadrados.nombreDe(inv)

    fun nombreDe(inv: CircularMultiPlotInventory): String = InventariosCirculares.nombreDe(inv)

    // =====================================================================
    // Contexto para materializar
    // =====================================================================

    /**
     * Superficie para materializar las parcelas: la del inventario abierto si es
     * positiva; si no, la del lado indicado (al cuadrado).
     */
    fun contextoCuadradas(destino: SquarePlotInventory?, ladoM: Double?): PlotImport.Contexto {
        /**
         * The open inventory's area takes priority over ladoM, and a missing or non-positive area
         * falls through to the side; for example, ladoM 20 gives 400 m², while a missing or
         * non-positive side passes null to contexto.
         */
        val areaInventario = destino?.geometry?.areaM2?.takeIf { it > 0.0 }
        if (areaInventario != null) return SquarePlotImport.contexto(areaInventario)
        return SquarePlotImport.contexto(ladoM?.takeIf { it > 0.0 }?.let { it * it })
    }

    fun contextoCirculares(
        destino: CircularMultiPlotInventory?,
        radioM: Double?,
    ): PlotImport.Contexto {
        // Same priority as the square case, but a radius is passed rather than an area.
        val radioInventario = destino?.geometry?.radiusM?.takeIf { it > 0.0 }
        if (radioInventario != null) return CircularMultiPlotImport.contexto(radioInventario)
        return CircularMultiPlotImport.contexto(radioM?.takeIf { it > 0.0 })
    }

    // =====================================================================
    // Previa
    // =====================================================================

    fun previa(
        analisis: AnalisisImportacion,
        contexto: PlotImport.Contexto,
    ): PlotImport.ResultadoParcelas = PlotImport.construir(
        FlexibleForestImporter.materializar(analisis),
        contexto,
    )

    // =====================================================================
    // Import efectivo
    // =====================================================================

    fun aCuadradas(
        analisis: AnalisisImportacion,
        contexto: PlotImport.Contexto,
        destino: SquarePlotInventory?,
        nombreNuevo: String,
    ): Hecho {
        val r = previa(analisis, contexto)
        if (r.parcelas.isEmpty()) {
            // This is thrown before anything is stored, so a file with no valid plots leaves every
            // inventory untouched.
            throw ImportException("No quedó ninguna parcela con árboles válidos.")
        }
        // Only an existing destination is checked; a new inventory simply takes the file's area as
        // its geometry.
        destino?.let { comprobarSuperficie(it.geometry.areaM2, r.areaM2) }

        // For a new inventory the list of existing numbers is empty, so file numbers are kept and
        // only repeats within the file itself get renumbered.
        val (parcelas, arboles, renumeradas) = encajar(
            numerosExistentes = destino?.plots?.map { it.number } ?: emptyList(),
            parcelas = r.parcelas,
            arboles = r.arboles,
        )

        val destinoFinal = if (destino != null) {
            // New plots and trees are appended after the records already in the inventory.
            InventariosCuadrados.actualizar(destino) { actual ->
                actual.copy(plots = actual.plots + parcelas, trees = actual.trees + arboles)
            }
        } else {
            // The name is resolved against existing square inventories before creation; geometry,
            // metadata and records are filled in by the following update.
            val nuevo = InventariosCuadrados.nuevo(nombreLibre(nombreNuevo) { InventariosCuadrados.buscar(it) != null })
            InventariosCuadrados.actualizar(nuevo) { actual ->
                actual.copy(
                    geometry = SquarePlotGeometry(r.areaM2),
                    metadata = r.metadatos,
                    plots = parcelas,
                    trees = arboles,
                )
            }
        }
        // nuevo is true exactly when no destination was given, matching which branch stored the
        // records.
        return Hecho(
            inventario = InventariosCuadrados.nombreDe(destinoFinal),
            nuevo = destino == null,
            parcelas = parcelas.size,
            arboles = arboles.size,
            renumeradas = renumeradas,
            problemas = r.problemas,
        )
    }

    fun aCirculares(
        analisis: AnalisisImportacion,
        contexto: PlotImport.Contexto,
        destino: CircularMultiPlotInventory?,
        nombreNuevo: String,
    ): Hecho {
        val r = previa(analisis, contexto)
        if (r.parcelas.isEmpty()) {
            throw ImportException("No quedó ninguna parcela con árboles válidos.")
        }
        destino?.let { comprobarSuperficie(it.geometry.areaM2, r.areaM2) }

        val (parcelas, arboles, renumeradas) = encajar(
            numerosExistentes = destino?.plots?.map { it.number } ?: emptyList(),
            parcelas = r.parcelas,
            arboles = r.arboles,
        )
        // encajar works on square records, so each one is rebuilt as a circular record with the
        // file's area; the trees' plotId still matches because ids are carried over.
        val circulares = parcelas.map { p ->
            CircularMultiPlotRecord(
                id = p.id, number = p.number, areaM2 = r.areaM2,
                stratum = p.stratum, notes = p.notes,
            )
        }

        val destinoFinal = if (destino != null) {
            InventariosCirculares.actualizar(destino) { actual ->
                actual.copy(plots = actual.plots + circulares, trees = actual.trees + arboles)
            }
        } else {
            // The name is checked only against circular inventories, so a square inventory may
            // share it.
            val nuevo = InventariosCirculares.nuevo(nombreLibre(nombreNuevo) { InventariosCirculares.buscar(it) != null })
            InventariosCirculares.actualizar(nuevo) { actual ->
                actual.copy(
                    geometry = CircularPlotGeometry(r.areaM2),
                    metadata = r.metadatos,
                    plots = circulares,
                    trees = arboles,
                )
            }
        }
        return Hecho(
            inventario = InventariosCirculares.nombreDe(destinoFinal),
            nuevo = destino == null,
            parcelas = circulares.size,
            arboles = arboles.size,
            renumeradas = renumeradas,
            problemas = r.problemas,
        )
    }

    /**
     * Parcelas de distinto tamaño NO se mezclan en un inventario. Tolerancia de
     * 0,5 m² para absorber el redondeo del área.
     */
    private fun comprobarSuperficie(delInventario: Double, delArchivo: Double) {
        // For example, 400 against 400.3 passes, while 400 against 401 throws.
        if (abs(delInventario - delArchivo) > 0.5) {
            throw ImportException(
                "Las parcelas del archivo miden ${delArchivo.m2()} m² y las del inventario " +
                    "abierto ${delInventario.m2()} m². No se mezclan tamaños de parcela en un " +
                    "inventario: importa el archivo en un inventario nuevo.",
            )
        }
    }

    // =====================================================================
    // Encaje con las parcelas ya existentes
    // =====================================================================

    /**
     * Parcelas con UUID nuevo y referencias de los árboles remapeadas. Las que chocan
     * con un número ya usado toman el siguiente número libre tras el mayor existente.
     */
    private fun encajar(
        numerosExistentes: List<Int>,
        parcelas: List<SquarePlotRecord>,
        arboles: List<SquareTreeRecord>,
    ): Triple<List<SquarePlotRecord>, List<SquareTreeRecord>, Int> {
        // usados grows with each assigned number, so a number repeated inside the file is also
        // renumbered after its first use.
        val usados = numerosExistentes.toMutableSet()
        // Renumbering starts above the highest existing number and never fills gaps below it. For
        // example, existing [1, 2, 5] and file [2, 3, 3] give 6, 3 and 7, with renumeradas = 2.
        var siguiente = (numerosExistentes.maxOrNull() ?: 0) + 1
        var renumeradas = 0
        // Maps each plot's old id to its new UUID, so trees can follow their plot.
        val remapa = LinkedHashMap<String, String>()
        val nuevas = buildList {
            parcelas.forEach { parcela ->
                val numero = if (parcela.number in usados) {
                    // Only plots whose number clashes are counted; plots that keep their number do
                    // not add to the total.
                    renumeradas++
                    while (siguiente in usados) siguiente++
                    siguiente
                } else {
                    parcela.number
                }
                usados.add(numero)
                // Every plot gets a fresh id, even one that keeps its number, so it cannot collide
                // with ids already in the destination.
                val id = UUID.randomUUID().toString()
                remapa[parcela.id] = id
                add(parcela.copy(id = id, number = numero))
            }
        }
        // A tree whose plotId matches no imported plot keeps its old reference unchanged.
        val nuevosArboles = arboles.map { arbol ->
            arbol.copy(
                id = UUID.randomUUID().toString(),
                plotId = remapa[arbol.plotId] ?: arbol.plotId,
            )
        }
        return Triple(nuevas, nuevosArboles, renumeradas)
    }

    /** Primer nombre libre: base recortada si no existe, o “base (2)”, “base (3)”… */
    private fun nombreLibre(base: String, existe: (String) -> Boolean): String {
        // A blank or whitespace-only base falls back to a fixed default name.
        val limpio = base.trim().ifBlank { "Inventario importado" }
        if (!existe(limpio)) return limpio
        var n = 2
        // For example, if "A" and "A (2)" exist, the result is "A (3)"; numbering starts at 2 and
        // never yields "A (1)".
        while (existe("$limpio ($n)")) n++
        return "$limpio ($n)"
    }

    /**
     * Whole areas print without decimals, and others print with two decimals and a point from
     * Locale.US; for example, 400.0 gives "400" and 314.159 gives "314.16".
     */
    private fun Double.m2(): String =
        if (this % 1.0 == 0.0) this.toLong().toString() else "%.2f".format(Locale.US, this)
}
