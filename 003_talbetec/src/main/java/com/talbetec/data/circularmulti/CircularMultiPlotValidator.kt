/*
 * Checks a circular multi-plot inventory and collects every problem as a coded issue instead of
 * stopping at the first one. It checks, in order, the plot geometry and class width, duplicate
 * plot numbers, trees whose plot is missing, and each plot's imported area and center. It then
 * runs the shared square-plot validator on the converted inventory only when no PLOT_ or TREE_
 * issue was found. An empty list means the inventory passed.
 */
package com.talbetec.data.circularmulti

import com.talbetec.data.squareplot.SquarePlotValidator
import com.talbetec.data.squareplot.SquareValidationIssue
import java.util.HashSet
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

object CircularMultiPlotValidator {

    fun validate(inventory: CircularMultiPlotInventory): List<CircularValidationIssue> {
        val issues = mutableListOf<CircularValidationIssue>()
        val geometry = inventory.geometry

        // NaN and infinite values fail isFinite, so they are reported like zero or negative
        // values.
        if (!geometry.areaM2.isFinite() || geometry.areaM2 <= 0.0) {
            issues.add(CircularValidationIssue("PLOT_AREA_INVALID", "El area circular debe ser mayor que cero."))
        }
        if (!geometry.radiusM.isFinite() || geometry.radiusM <= 0.0) {
            issues.add(CircularValidationIssue("PLOT_RADIUS_INVALID", "El radio circular debe ser mayor que cero."))
        }
        if (!inventory.diameterClassWidthCm.isFinite() || inventory.diameterClassWidthCm <= 0.0) {
            issues.add(CircularValidationIssue("CLASS_WIDTH_INVALID", "El ancho de clase diametrica debe ser mayor que cero."))
        }

        // Duplicates give one issue in total, with the numbers sorted: plots numbered 3, 2, 2, 3,
        // 1 give the text "2, 3".
        val duplicatedNumbers = inventory.plots.groupBy { it.number }.filterValues { it.size > 1 }.keys
        if (duplicatedNumbers.isNotEmpty()) {
            issues.add(CircularValidationIssue(
                "PLOT_NUMBER_DUPLICATED",
                "Hay numeros de parcela repetidos: ${duplicatedNumbers.sorted().joinToString()}."
            ))
        }

        // The id set makes each tree lookup constant-time, and each orphan tree adds its own
        // issue.
        val plotIds = inventory.plots.mapTo(HashSet()) { it.id }
        inventory.trees.filter { it.plotId !in plotIds }.forEach { tree ->
            issues.add(CircularValidationIssue(
                "TREE_WITHOUT_PLOT",
                "El arbol ${tree.id} no pertenece a una parcela existente."
            ))
        }

        // Plots without an imported area or a center skip those checks.
        inventory.plots.forEach { plot ->
            plot.areaM2?.let { importedArea ->
                val tolerance = max(1e-8, geometry.areaM2 * 1e-9)
                // The tolerance is 1e-9 of the configured area, but never below 1e-8. For 500 m2
                // it is 5e-7, so an imported 500.000001 differs by 1e-6 and is reported as a
                // mismatch.
                if (!importedArea.isFinite() || abs(importedArea - geometry.areaM2) > tolerance) {
                    issues.add(CircularValidationIssue(
                        "PLOT_AREA_MISMATCH",
                        "La parcela ${plot.number} no coincide con el area circular configurada."
                    ))
                }
            }
            // Latitude and longitude bounds are inclusive, so exactly 90 or -180 is accepted.
            plot.center?.let { center ->
                val validCoordinate = center.latitude.isFinite() &&
                    center.latitude in -90.0..90.0 &&
                    center.longitude.isFinite() &&
                    center.longitude in -180.0..180.0
                if (!validCoordinate) {
                    issues.add(CircularValidationIssue(
                        "CENTER_INVALID",
                        "El centro de la parcela ${plot.number} no es una coordenada WGS84 valida."
                    ))
                }
                // The zone is checked only when set, and both 1 and 60 are allowed.
                center.utmZone?.let { zone ->
                    if (zone !in 1..60) {
                        issues.add(CircularValidationIssue(
                            "UTM_ZONE_INVALID",
                            "La zona UTM de la parcela ${plot.number} debe estar entre 1 y 60."
                        ))
                    }
                }
                // The hemisphere test ignores case, so "n" and "s" pass.
                center.hemisphere?.let { hemisphere ->
                    if (hemisphere.uppercase(Locale.ROOT) !in setOf("N", "S")) {
                        issues.add(CircularValidationIssue(
                            "HEMISPHERE_INVALID",
                            "El hemisferio de la parcela ${plot.number} debe ser N o S."
                        ))
                    }
                }
            }
        }

        // The shared engine checks only run when no plot or tree issues were found.
        val circularSpecificCodes = issues.none { it.code.startsWith("PLOT_") || it.code.startsWith("TREE_") }
        // CENTER_, UTM_ZONE_, HEMISPHERE_ and CLASS_WIDTH_ issues do not start with PLOT_ or
        // TREE_, so they do not block the shared check.
        if (circularSpecificCodes) {
            // The shared codes get a SHARED_ prefix so they stay distinct from these codes, while
            // their messages pass through unchanged.
            SquarePlotValidator.validate(inventory.toSharedEngineInventory()).forEach { sharedIssue: SquareValidationIssue ->
                issues.add(CircularValidationIssue("SHARED_${sharedIssue.code}", sharedIssue.message))
            }
        }

        return issues
    }
}
