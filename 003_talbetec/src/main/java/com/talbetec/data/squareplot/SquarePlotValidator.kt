/*
 * Checks a square-plot inventory and works out its subplot grid. subdivisionGrid is the core step:
 * validateGeometry, validate, geometrySummary and subplotsAreCompleteAndValid all call it to
 * decide whether the requested subplot side splits the plot side into an equal N×N grid. validate
 * gathers every issue into a list without throwing, while geometrySummary throws
 * SquarePlotValidationException when any geometry issue exists. Subplot ids use the
 * R<row>C<column> form built by subplotId, and are parsed back and checked against the grid
 * bounds.
 */
package com.talbetec.data.squareplot

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object SquarePlotValidator {
    /**
     * matchEntire is used with this pattern, so the whole id must match. Digit width is free, so
     * "r1c3" and "R01C03" both give row 1, column 3.
     */
    private val subplotPattern = Regex("R(\\d+)C(\\d+)", RegexOption.IGNORE_CASE)
    /**
     * Serves as absolute slack on the leftover-strip check and as a relative factor on the
     * plot-area comparison in validate.
     */
    private const val GRID_TOLERANCE = 1e-9

    /**
     * Pads each number to two digits, so (3, 7) gives "R03C07". Numbers above 99 print in full and
     * still match subplotPattern.
     */
    fun subplotId(row: Int, column: Int): String = "R%02dC%02d".format(row, column)

    /**
     * A subplot grid is accepted when the divisions rounded to one or two decimals
     * fit the plot side within a 0.5% holgura (nunca menos de 1 cm): el sobrante
     * total se reparte entre las celdas. Lo que se sigue rechazando es una sobra
     * mayor, que sería una rejilla inconsistente.
     */
    fun holguraDelLado(ladoParcelaM: Double): Double = maxOf(0.01, ladoParcelaM * 0.005)

    /**
     * Returns null whenever no usable grid exists, and the callers treat that null as the failure
     * signal. Example: a 20 m side with 6.67 m requested gives ratio 2.9985, which makes 3×3
     * cells.
     */
    fun subdivisionGrid(
        geometry: SquarePlotGeometry,
        subdivision: SquareSubdivision?,
    ): SquareSubdivisionGrid? {
        // geometry.sideM is not checked here directly. A non-finite or negative side is caught by
        // the ratio check below.
        if (subdivision == null ||
            !geometry.areaM2.isFinite() ||
            geometry.areaM2 <= 0.0 ||
            !subdivision.sideM.isFinite() ||
            subdivision.sideM <= 0.0
        ) {
            return null
        }
        val ratio = geometry.sideM / subdivision.sideM
        if (!ratio.isFinite() || ratio < 1.0) return null
        // Rounds to the nearest count, so a side slightly above or below a whole division still
        // maps to that count: 2.9985 becomes 3.
        val sides = ratio.roundToInt()
        // A single cell is not a subdivision. Any ratio from 1.0 up to just under 1.5 rounds to 1
        // and is rejected.
        if (sides < 2) return null
        // Example: |20 − 3 × 6.67| = 0.01 m. The allowance is max(0.01, 20 × 0.005) = 0.1 m, so
        // the grid is accepted. A 7 m side gives 3 cells with a 1 m leftover and is rejected.
        val sobranteM = kotlin.math.abs(geometry.sideM - sides * subdivision.sideM)
        if (sobranteM > holguraDelLado(geometry.sideM) + GRID_TOLERANCE) return null
        // Cells use the plot side divided evenly, 6.6667 m in the example, so they tile the plot
        // exactly. The typed side is kept in requestedSideM.
        val ladoExacto = geometry.sideM / sides
        // Rows and columns are always equal for a square plot. coveredAreaM2 equals the plot area
        // up to floating-point rounding.
        return SquareSubdivisionGrid(
            rows = sides,
            columns = sides,
            totalSubplots = sides * sides,
            subplotAreaM2 = ladoExacto * ladoExacto,
            coveredAreaM2 = sides * sides * ladoExacto * ladoExacto,
            subplotSideM = ladoExacto,
            requestedSideM = subdivision.sideM,
        )
    }

    /**
     * Returns false when there is no valid grid. Only trees whose plotId names a listed plot are
     * checked, and if there are none the result is true. A tree with a null or unparseable
     * subplotId fails the check.
     */
    fun subplotsAreCompleteAndValid(inventory: SquarePlotInventory): Boolean {
        val grid = subdivisionGrid(inventory.geometry, inventory.subdivision) ?: return false
        val completedPlotIds = inventory.plots.asSequence().map { it.id }.toSet()
        return inventory.trees.asSequence()
            .filter { tree -> tree.plotId in completedPlotIds }
            .all { tree ->
                val match = tree.subplotId?.let(subplotPattern::matchEntire)
                val row = match?.groupValues?.get(1)?.toIntOrNull()
                val column = match?.groupValues?.get(2)?.toIntOrNull()
                row != null && column != null && row in 1..grid.rows && column in 1..grid.columns
            }
    }

    /**
     * Only geometry issues block the summary; schema, plot and tree issues do not.
     * validateGeometry already reports any configured subdivision that yields no grid, so the
     * returned subdivision is null only when none is configured.
     */
    fun geometrySummary(inventory: SquarePlotInventory): SquareGeometrySummary {
        val issues = validateGeometry(inventory)
        if (issues.isNotEmpty()) {
            throw SquarePlotValidationException(issues)
        }
        return SquareGeometrySummary(
            areaM2 = inventory.geometry.areaM2,
            sideM = inventory.geometry.sideM,
            areaHa = inventory.geometry.areaHa,
            expansionFactorHa = inventory.geometry.expansionFactorHa,
            subdivision = subdivisionGrid(inventory.geometry, inventory.subdivision),
        )
    }

    /**
     * Every check runs and adds its issues, with geometry issues listed first. An empty list means
     * the inventory passed.
     */
    fun validate(inventory: SquarePlotInventory): List<SquareValidationIssue> {
        val issues = mutableListOf<SquareValidationIssue>()
        issues += validateGeometry(inventory)
        if (inventory.schemaVersion != 1) {
            issues += SquareValidationIssue(
                code = "SCHEMA_VERSION",
                message = "Unsupported schema version ${inventory.schemaVersion}",
            )
        }
        if (inventory.projectId.isBlank()) {
            issues += SquareValidationIssue("PROJECT_REQUIRED", "Project id is required")
        }
        if (inventory.samplingDesign != SquareSamplingDesign.FIXED_SQUARE ||
            inventory.nestedLevels.isNotEmpty()
        ) {
            issues += SquareValidationIssue(
                code = "NESTED_NOT_SUPPORTED",
                message = "Schema version 1 supports fixed square plots only; nested levels are reserved",
            )
        }
        if (!inventory.diameterClassWidthCm.isFinite() || inventory.diameterClassWidthCm <= 0.0) {
            issues += SquareValidationIssue(
                "CLASS_WIDTH",
                "Diameter-class width must be greater than zero",
            )
        }
        if (!inventory.diameterClassOriginCm.isFinite() || inventory.diameterClassOriginCm < 0.0) {
            issues += SquareValidationIssue(
                "CLASS_ORIGIN",
                "Diameter-class origin cannot be negative",
            )
        }
        // Blank ids and non-positive numbers are never added to these sets, so they are not also
        // reported as duplicates. The first occurrence stays silent and each later repeat gets its
        // own duplicate issue.
        val plotIds = mutableSetOf<String>()
        val plotNumbers = mutableSetOf<Int>()
        inventory.plots.forEach { plot ->
            if (plot.id.isBlank()) {
                issues += SquareValidationIssue("PLOT_ID", "Plot id is required", plot.id)
            } else if (!plotIds.add(plot.id)) {
                issues += SquareValidationIssue("PLOT_ID_DUPLICATE", "Duplicate plot id ${plot.id}", plot.id)
            }
            if (plot.number <= 0) {
                issues += SquareValidationIssue("PLOT_NUMBER", "Plot number must be greater than zero", plot.id)
            } else if (!plotNumbers.add(plot.number)) {
                issues += SquareValidationIssue(
                    "PLOT_NUMBER_DUPLICATE",
                    "Duplicate plot number ${plot.number}",
                    plot.id,
                )
            }
            // The area is optional per plot, and null skips this check. The tolerance is relative:
            // for 400 m² it allows 4e-7 m², and below 1 m² it stays at 1e-9 because of max(1.0,
            // ...).
            val area = plot.areaM2
            if (area != null &&
                (
                    !area.isFinite() ||
                        area <= 0.0 ||
                        abs(area - inventory.geometry.areaM2) >
                        GRID_TOLERANCE * max(1.0, inventory.geometry.areaM2)
                    )
            ) {
                issues += SquareValidationIssue(
                    "PLOT_AREA_MISMATCH",
                    "Every plot must have the configured area ${inventory.geometry.areaM2} m2",
                    plot.id,
                )
            }
        }
        val treeIds = mutableSetOf<String>()
        // With duplicate ids, associateBy keeps the last plot. Here it is only used to test
        // whether a tree's plot exists.
        val plotsById = inventory.plots.associateBy { it.id }
        // Computed once and reused for every tree. When the grid is null under subplot frequency,
        // one inventory-level issue is reported and the per-tree subplot checks are skipped.
        val frequencyGrid = subdivisionGrid(inventory.geometry, inventory.subdivision)
        if (inventory.frequencyUnit == SquareFrequencyUnit.SUBPLOT && frequencyGrid == null) {
            issues += SquareValidationIssue(
                code = "FREQUENCY_SUBPLOT_GRID",
                message = "Subplot frequency requires an exact configured subdivision grid",
            )
        }
        inventory.trees.forEach { tree ->
            if (tree.id.isBlank() || !treeIds.add(tree.id)) {
                issues += SquareValidationIssue("TREE_ID", "Tree id must be non-empty and unique", tree.id)
            }
            val parentPlot = plotsById[tree.plotId]
            // A tree with an unknown plot is still checked for species, sizes and subplot.
            if (parentPlot == null) {
                issues += SquareValidationIssue(
                    "TREE_PLOT_REFERENCE",
                    "Tree references an unknown plot ${tree.plotId}",
                    tree.id,
                )
            }
            if (tree.speciesKey.isBlank()) {
                issues += SquareValidationIssue("TREE_SPECIES", "Tree species is required", tree.id)
            }
            if (!tree.dbhCm.isFinite() || tree.dbhCm <= 0.0) {
                issues += SquareValidationIssue("TREE_DBH", "Tree DBH must be greater than zero", tree.id)
            }
            // Height, age and volume are optional, and null passes. Zero is allowed for age and
            // volume but not for height.
            if (tree.heightM != null && (!tree.heightM.isFinite() || tree.heightM <= 0.0)) {
                issues += SquareValidationIssue("TREE_HEIGHT", "Tree height must be greater than zero", tree.id)
            }
            if (tree.ageYears != null && (!tree.ageYears.isFinite() || tree.ageYears < 0.0)) {
                issues += SquareValidationIssue("TREE_AGE", "Tree age cannot be negative", tree.id)
            }
            if (tree.volumeOverrideM3 != null &&
                (!tree.volumeOverrideM3.isFinite() || tree.volumeOverrideM3 < 0.0)
            ) {
                issues += SquareValidationIssue("TREE_VOLUME", "Tree volume cannot be negative", tree.id)
            }
            if (inventory.frequencyUnit == SquareFrequencyUnit.SUBPLOT && frequencyGrid != null) {
                // This parse matches subplotsAreCompleteAndValid, but here every tree is checked,
                // including trees whose plot is unknown.
                val match = tree.subplotId?.let(subplotPattern::matchEntire)
                val row = match?.groupValues?.get(1)?.toIntOrNull()
                val column = match?.groupValues?.get(2)?.toIntOrNull()
                val validSubplot = row != null && column != null &&
                    row in 1..frequencyGrid.rows &&
                    column in 1..frequencyGrid.columns
                if (!validSubplot) {
                    issues += SquareValidationIssue(
                        "TREE_SUBPLOT_REQUIRED",
                        "Every tree needs a valid subplot when frequency is calculated by subplot",
                        tree.id,
                    )
                }
            }
        }
        return issues
    }

    /**
     * Returns right after an area failure, so the side and subdivision are not examined.
     */
    private fun validateGeometry(inventory: SquarePlotInventory): List<SquareValidationIssue> {
        val issues = mutableListOf<SquareValidationIssue>()
        val geometry = inventory.geometry
        if (!geometry.areaM2.isFinite() || geometry.areaM2 <= 0.0) {
            issues += SquareValidationIssue("PLOT_AREA", "Plot area must be greater than zero")
            return issues
        }
        if (!geometry.sideM.isFinite() || geometry.sideM <= 0.0) {
            issues += SquareValidationIssue("PLOT_SIDE", "Derived plot side is invalid")
        }
        inventory.subdivision?.let { subdivision ->
            if (!subdivision.sideM.isFinite() || subdivision.sideM <= 0.0) {
                issues += SquareValidationIssue("SUBPLOT_SIDE", "Subplot side must be greater than zero")
            } else if (subdivision.sideM > geometry.sideM) {
                issues += SquareValidationIssue("SUBPLOT_TOO_LARGE", "Subplot side exceeds plot side")
            } else if (subdivisionGrid(geometry, subdivision) == null) {
                issues += SquareValidationIssue(
                    "SUBPLOT_NOT_DIVISIBLE",
                    "Subplot side must divide the plot side into equal cells; rounding to one or two decimals is accepted, a leftover strip is not",
                )
            }
        }
        return issues
    }
}
