/*
 * Turns a square-plot tree inventory into species, diversity, diameter-class, per-plot,
 * per-subplot and stratified results. `calculate` validates the inventory first, then computes one
 * `ResolvedTree` per tree, holding its basal area and volume (null when missing). Every
 * aggregation below reuses that same list. Hectare values come from two scales: the inventory-wide
 * factor for species, classes and the summary, and each plot's or unit's own area for per-plot and
 * per-unit rows. Between-plot statistics and stratification are both delegated to
 * `SquareStratification`, so they share one set of formulas.
 */
package com.talbetec.data.squareplot

import java.util.Locale
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln

object SquarePlotEngine {
    /**
     * Throws `SquarePlotValidationException` carrying every issue the validator reports.
     * `confidence` feeds only the between-plot statistics and stratification. `volumeResolver` is
     * consulted only for trees without a volume override.
     */
    fun calculate(
        inventory: SquarePlotInventory,
        confidence: Double = 0.95,
        volumeResolver: SquareTreeVolumeResolver = FrozenEquationSquareVolumeResolver,
    ): SquareInventoryResult {
        val validationIssues = SquarePlotValidator.validate(inventory)
        // Rejecting here, before any sums are built, means a caller never receives a partial
        // result built from an inventory with issues.
        if (validationIssues.isNotEmpty()) throw SquarePlotValidationException(validationIssues)

        val plotGeometry = SquarePlotValidator.geometrySummary(inventory)
        val plots = inventory.plots
        // Trees whose `plotId` matches no plot are dropped here, so they count toward no total,
        // species, class or unit.
        val plotIds = plots.map { it.id }.toSet()
        // Worked example: 4 plots of 400 m² give 1600 m², which is 0.16 ha and an expansion factor
        // of 6.25. A zero total area sets the factor to 0, so hectare values become 0 instead of
        // infinite.
        val representativeAreaM2 = plots.size * plotGeometry.areaM2
        val representativeAreaHa = representativeAreaM2 / 10_000.0
        val inventoryExpansionFactorHa = if (representativeAreaM2 > 0.0) 10_000.0 / representativeAreaM2 else 0.0

        val resolvedTrees = inventory.trees
            .filter { it.plotId in plotIds }
            .map { tree ->
                // Basal area in m² from DBH in cm.
                val basalAreaM2 = PI / 4.0 * (tree.dbhCm / 100.0) * (tree.dbhCm / 100.0)
                // An explicit override is used as given. A resolver result is kept only when it is
                // finite and non-negative; anything else becomes null and the tree is counted as
                // missing volume.
                val volume = tree.volumeOverrideM3?.let {
                    SquareVolumeResolution(
                        volumeM3 = it,
                        method = "Explicit override",
                        equation = tree.equationSnapshot?.formula.orEmpty(),
                        source = tree.volumeSource ?: tree.equationSnapshot?.sourceTitle.orEmpty(),
                    )
                } ?: volumeResolver.resolve(tree).takeIf { it?.volumeM3?.isFinite() == true && it.volumeM3 >= 0.0 }
                ResolvedTree(tree, basalAreaM2, volume)
            }

        val geometry = plotGeometry.subdivision
        // `totalSubplots` is 0 when the plots have no subdivision grid.
        val totalSubplots = if (geometry == null) 0 else plots.size * geometry.totalSubplots
        // Subplot frequency is used only when it was requested and the validator confirms the
        // subplots. Otherwise the engine falls back to whole plots, and the summary reports the
        // unit actually used.
        val effectiveFrequencyUnit = if (
            inventory.frequencyUnit == SquareFrequencyUnit.SUBPLOT && SquarePlotValidator.subplotsAreCompleteAndValid(inventory)
        ) SquareFrequencyUnit.SUBPLOT else SquareFrequencyUnit.PLOT
        val frequencyUnits = when (effectiveFrequencyUnit) {
            SquareFrequencyUnit.PLOT -> plots.size
            SquareFrequencyUnit.SUBPLOT -> totalSubplots
        }

        val speciesGroups = resolvedTrees.groupBy { it.tree.speciesKey }
        // Frequency is the number of distinct sampling units a species occurs in. Three trees of
        // one species in the same plot count once in plot mode, but could count up to three times
        // in subplot mode if they sit in different subplots.
        val speciesFrequency = speciesGroups.mapValues { (_, trees) ->
            trees.map { it.frequencyKey(effectiveFrequencyUnit) }.toSet().size
        }
        // This sum of per-species occurrences is the denominator for relative frequency, so
        // relative frequencies add up to 100 across species.
        val totalFrequency = speciesFrequency.values.sum()
        val totalIndividuals = resolvedTrees.size
        val totalBasalArea = resolvedTrees.sumOf { it.basalAreaM2 }

        val speciesResults = speciesGroups.map { (speciesKey, trees) ->
            val sample = trees.first().tree
            val individuals = trees.size
            val ari = trees.size.percentOf(totalIndividuals)
            val frequency = speciesFrequency.getValue(speciesKey)
            // The first value divides occurrences by all sampling units, including empty ones. The
            // second divides by the summed occurrences of all species.
            val rfi = frequency.percentOf(frequencyUnits)
            val rri = frequency.percentOf(totalFrequency)
            val basalArea = trees.sumOf { it.basalAreaM2 }
            val dri = basalArea.percentOf(totalBasalArea)
            val volumes = trees.mapNotNull { it.volume }
            // A species volume is reported only when every one of its trees has a volume.
            // Otherwise it is null, while the resolved and missing counts are still filled in.
            val hasCompleteVolume = trees.isNotEmpty() && volumes.size == trees.size
            val volume = if (hasCompleteVolume) volumes.sumOf { it.volumeM3 } else null
            // Each of the three components is a share of its own total. When every total is
            // positive, the raw values across species add up to 300 and the normalized ones to
            // 100.
            val iviRaw = ari + rri + dri
            SquareSpeciesResult(
                speciesKey = speciesKey,
                speciesCode = sample.speciesCode,
                speciesName = sample.speciesName.ifBlank { sample.speciesCode },
                individuals = individuals,
                densityHa = individuals * inventoryExpansionFactorHa,
                abundanceAbsolute = individuals,
                abundanceRelativePct = ari,
                frequencyOccurrences = frequency,
                frequencyAbsolutePct = rfi,
                frequencyRelativePct = rri,
                basalAreaM2 = basalArea,
                basalAreaM2Ha = basalArea * inventoryExpansionFactorHa,
                dominanceAbsoluteM2Ha = basalArea * inventoryExpansionFactorHa,
                dominanceRelativePct = dri,
                iviRaw = iviRaw,
                iviNormalizedPct = iviRaw / 3.0,
                participationPct = ari,
                volumeM3 = volume,
                volumeM3Ha = volume?.let { it * inventoryExpansionFactorHa },
                volumeResolvedTrees = volumes.size,
                volumeMissingTrees = trees.size - volumes.size,
                volumeMethods = volumes.map { it.method }.toSortedSet(),
            )
        }.sortedWith(compareByDescending<SquareSpeciesResult> { it.iviRaw }.thenBy { it.speciesName })

        val diversity = diversity(speciesResults.map { it.individuals })
        val diameterClasses = diameterClasses(inventory, resolvedTrees, inventoryExpansionFactorHa)
        // Rows follow plot number. Hectare values use the single-plot expansion factor, not the
        // inventory-wide one. A plot with no trees still appears, with zero counts and a volume of
        // 0.0, because an empty volume list matches an empty tree list.
        val plotResults = plots.sortedBy { it.number }.map { plot ->
            val trees = resolvedTrees.filter { it.tree.plotId == plot.id }
            val volumes = trees.mapNotNull { it.volume }
            val hasCompleteVolume = volumes.size == trees.size
            val volume = if (hasCompleteVolume) volumes.sumOf { it.volumeM3 } else null
            val basalArea = trees.sumOf { it.basalAreaM2 }
            val speciesCounts = trees.groupingBy { it.tree.speciesKey }.eachCount().toSortedMap()
            SquarePlotResult(
                plotId = plot.id,
                plotNumber = plot.number,
                individuals = trees.size,
                speciesRichness = speciesCounts.size,
                speciesCounts = speciesCounts,
                densityHa = trees.size * plotGeometry.expansionFactorHa,
                basalAreaM2 = basalArea,
                basalAreaM2Ha = basalArea * plotGeometry.expansionFactorHa,
                volumeM3 = volume,
                volumeM3Ha = volume?.let { it * plotGeometry.expansionFactorHa },
                volumeResolvedTrees = volumes.size,
                volumeMissingTrees = trees.size - volumes.size,
                diversity = diversity(trees.groupBy { it.tree.speciesKey }.values.map { it.size }),
            )
        }

        val samplingUnits = samplingUnitResults(inventory, plots, geometry, resolvedTrees, effectiveFrequencyUnit)
        // A single plot lacking a volume makes the whole between-plot volume statistic null,
        // instead of computing it over fewer plots.
        val volumeStatistics = plotResults.takeIf { plots.isNotEmpty() && plotResults.all { it.volumeM3Ha != null } }
            ?.map { it.volumeM3Ha!! }
            ?.let { statistics(it, confidence) }
        val betweenPlots = SquareBetweenPlotStatistics(
            individualsPerHa = statistics(plotResults.map { it.densityHa }, confidence),
            basalAreaM2Ha = statistics(plotResults.map { it.basalAreaM2Ha }, confidence),
            volumeM3Ha = volumeStatistics,
        )
        val completeTreeVolumes = resolvedTrees.mapNotNull { it.volume }
        // The total volume exists only when every resolved tree has a volume. Partial coverage
        // yields null plus the resolved and missing counts.
        val totalVolume = completeTreeVolumes.takeIf { plots.isNotEmpty() && it.size == resolvedTrees.size }?.sumOf { it.volumeM3 }
        val strataByPlot = plots.associate { it.id to it.stratum }
        // Stratification receives the per-plot rows and a plot-id-to-stratum map, so each plot is
        // assigned through its own stratum value.
        val stratified = SquareStratification.calculate(
            inventory = inventory,
            plots = plotResults,
            plotStrata = strataByPlot,
            plotAreaHa = plotGeometry.areaHa,
            confidence = confidence,
        )

        return SquareInventoryResult(
            summary = SquareInventorySummary(
                plotAreaM2 = plotGeometry.areaM2,
                plotSideM = plotGeometry.sideM,
                plotAreaHa = plotGeometry.areaHa,
                plotExpansionFactorHa = plotGeometry.expansionFactorHa,
                evaluatedAreaM2 = representativeAreaM2,
                evaluatedAreaHa = representativeAreaHa,
                inventoryExpansionFactorHa = inventoryExpansionFactorHa,
                plots = plots.size,
                subplots = totalSubplots,
                frequencyUnitUsed = effectiveFrequencyUnit,
                samplingUnitsForFrequency = frequencyUnits,
                individuals = totalIndividuals,
                speciesRichness = speciesResults.size,
                densityHa = totalIndividuals * inventoryExpansionFactorHa,
                basalAreaM2 = totalBasalArea,
                basalAreaM2Ha = totalBasalArea * inventoryExpansionFactorHa,
                volumeM3 = totalVolume,
                volumeM3Ha = totalVolume?.let { it * inventoryExpansionFactorHa },
                volumeResolvedTrees = completeTreeVolumes.size,
                volumeMissingTrees = resolvedTrees.size - completeTreeVolumes.size,
            ),
            species = speciesResults,
            diversity = diversity,
            diameterClasses = diameterClasses,
            plots = plotResults,
            samplingUnits = samplingUnits,
            betweenPlots = betweenPlots,
            stratified = stratified,
        )
    }

    /**
     * Zero counts are dropped first. Example with counts [3, 1]: N = 4, Shannon ≈ 0.562, D =
     * 0.625, 1 − D = 0.375, reciprocal = 1.6, unbiased = (3·2 + 1·0)/(4·3) = 0.5, Pielou ≈
     * 0.562/ln 2 ≈ 0.811. Each index is null when its minimum input is absent: Shannon and D need
     * N > 0, the unbiased form needs N ≥ 2, and Pielou needs at least two species.
     */
    private fun diversity(abundances: List<Int>): SquareDiversityResult {
        val values = abundances.filter { it > 0 }
        val total = values.sum()
        val richness = values.size
        val shannon = if (total > 0) values.sumOf { count -> -(count.toDouble() / total) * ln(count.toDouble() / total) } else null
        val simpsonDominance = if (total > 0) values.sumOf { count -> (count.toDouble() / total).let { p -> p * p } } else null
        val simpsonUnbiased = if (total >= 2) values.sumOf { count -> count.toDouble() * (count - 1) } / (total.toDouble() * (total - 1)) else null
        // A richness of at least 2 implies a positive total, so `shannon` has been computed
        // whenever this branch runs.
        val pielou = if (richness >= 2) shannon!! / ln(richness.toDouble()) else null
        return SquareDiversityResult(
            richness = richness,
            individuals = total,
            shannonNatural = shannon,
            simpsonD = simpsonDominance,
            simpsonOneMinusD = simpsonDominance?.let { 1.0 - it },
            simpsonReciprocal = simpsonDominance?.takeIf { it > 0.0 }?.let { 1.0 / it },
            simpsonUnbiased = simpsonUnbiased,
            pielouEvenness = pielou,
        )
    }

    private fun diameterClasses(
        inventory: SquarePlotInventory,
        trees: List<ResolvedTree>,
        expansionFactorHa: Double,
    ): List<SquareDiameterClassResult> {
        val width = inventory.diameterClassWidthCm
        val origin = inventory.diameterClassOriginCm
        // Class index = floor((DBH − origin)/width). Example: origin 5, width 10 and DBH 23.4 give
        // floor(1.84) = 1, so the class is [15, 25). Diameters below the origin get negative
        // indices. Only occupied classes are returned, sorted by index, so empty classes in
        // between do not appear.
        return trees.groupBy { floor((it.tree.dbhCm - origin) / width).toInt() }
            .toSortedMap()
            .map { (index, classTrees) ->
                val start = origin + index * width
                val volumes = classTrees.mapNotNull { it.volume }
                // A class volume requires every tree in the class to have a volume; otherwise it
                // is null.
                val volume = if (classTrees.isNotEmpty() && volumes.size == classTrees.size) volumes.sumOf { it.volumeM3 } else null
                val basalArea = classTrees.sumOf { it.basalAreaM2 }
                SquareDiameterClassResult(
                    lowerInclusiveCm = start,
                    upperExclusiveCm = start + width,
                    individuals = classTrees.size,
                    speciesRichness = classTrees.map { it.tree.speciesKey }.toSet().size,
                    densityHa = classTrees.size * expansionFactorHa,
                    basalAreaM2 = basalArea,
                    basalAreaM2Ha = basalArea * expansionFactorHa,
                    volumeM3 = volume,
                    volumeM3Ha = volume?.let { it * expansionFactorHa },
                    volumeResolvedTrees = volumes.size,
                    volumeMissingTrees = classTrees.size - volumes.size,
                )
            }
    }

    /**
     * In plot mode there is one unit per plot. In subplot mode there are rows × columns units per
     * plot, named through `SquarePlotValidator.subplotId`, so units with no trees are listed too.
     */
    private fun samplingUnitResults(
        inventory: SquarePlotInventory,
        plots: List<SquarePlotRecord>,
        geometry: SquareSubdivisionGrid?,
        trees: List<ResolvedTree>,
        frequencyUnit: SquareFrequencyUnit,
    ): List<SquareSamplingUnitResult> {
        // Each unit is a plot id paired with a subplot id, or null for the whole plot.
        val units = when (frequencyUnit) {
            SquareFrequencyUnit.PLOT -> plots.sortedBy { it.number }.map { it.id to null }
            SquareFrequencyUnit.SUBPLOT -> plots.sortedBy { it.number }.flatMap { plot ->
                (1..geometry!!.rows).flatMap { row ->
                    (1..geometry.columns).map { column -> plot.id to SquarePlotValidator.subplotId(row, column) }
                }
            }
        }
        return units.map { (plotId, subplotId) ->
            val unitTrees = trees.filter { it.tree.plotId == plotId && (subplotId == null || it.tree.subplotId.equals(subplotId, ignoreCase = true)) }
            val volumes = unitTrees.mapNotNull { it.volume }
            // Example: a 400 m² plot gives an expansion of 25, while a 100 m² subplot gives 100.
            val area = if (subplotId == null) inventory.geometry.areaM2 else geometry!!.subplotAreaM2
            val expansion = 10_000.0 / area
            // An empty unit gets a volume of 0.0, not null.
            val volume = if (volumes.size == unitTrees.size) volumes.sumOf { it.volumeM3 } else null
            val basalArea = unitTrees.sumOf { it.basalAreaM2 }
            val counts = unitTrees.groupingBy { it.tree.speciesKey }.eachCount().toSortedMap()
            SquareSamplingUnitResult(
                plotId = plotId,
                subplotId = subplotId,
                areaM2 = area,
                individuals = unitTrees.size,
                speciesRichness = counts.size,
                speciesCounts = counts,
                densityHa = unitTrees.size * expansion,
                basalAreaM2 = basalArea,
                basalAreaM2Ha = basalArea * expansion,
                volumeM3 = volume,
                volumeM3Ha = volume?.let { it * expansion },
                volumeResolvedTrees = volumes.size,
                volumeMissingTrees = unitTrees.size - volumes.size,
                diversity = diversity(unitTrees.groupBy { it.tree.speciesKey }.values.map { it.size }),
            )
        }
    }

    /**
     * Routing through `SquareStratification.statistics` keeps between-plot and stratified figures
     * on identical formulas.
     */
    private fun statistics(
        values: List<Double>,
        confidenceLevel: Double,
    ): SquareMetricStatistics {
        return SquareStratification.statistics(values, confidenceLevel)
    }

    /**
     * Example: 3 of 12 gives 25.0. A total of zero or less returns 0.0 instead of dividing by
     * zero.
     */
    private fun Int.percentOf(total: Int): Double = if (total > 0) this * 100.0 / total else 0.0
    private fun Double.percentOf(total: Double): Double = if (total > 0.0) this * 100.0 / total else 0.0

    // Key of the sampling unit a tree counts toward for species frequency.
    private fun ResolvedTree.frequencyKey(frequencyUnit: SquareFrequencyUnit): String =
        when (frequencyUnit) {
            SquareFrequencyUnit.PLOT -> tree.plotId
            // The `|` joins the plot id with the upper-cased subplot id. This keeps equal subplot
            // ids in different plots apart and merges ids that differ only in case.
            SquareFrequencyUnit.SUBPLOT -> "${tree.plotId}|${tree.subplotId!!.uppercase(Locale.ROOT)}"
        }

    /**
     * Built once per kept tree in `calculate`. The `volume` field is null when neither an override
     * nor a valid resolver result exists.
     */
    private data class ResolvedTree(
        val tree: SquareTreeRecord,
        val basalAreaM2: Double,
        val volume: SquareVolumeResolution?,
    )
}
