/*
 * Computes stratified estimates for square-plot inventories by grouping plots by their assigned
 * stratum, summarising each stratum with statistics, and combining stratum means into
 * area-weighted estimates in weightedMetric. Weights exist only when every sampled stratum has a
 * positive area, so the combined metrics are null otherwise. The variance of a combined mean is
 * the sum of weight² · sd² · (1 − fpc) / n over the strata. Its degrees of freedom come from a
 * Satterthwaite-style approximation, clamped to the pooled n − L.
 */
package com.talbetec.data.squareplot

import com.talbetec.calc.TStudent
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Estratificación para parcelas cuadradas.
 *
 * La varianza ponderada incluye el factor 1 - n_i/N_i (corrección por población finita) cuando se
 * conoce el área del estrato y admite al menos tantas parcelas como las muestreadas.
 */
object SquareStratification {

    /**
     * Returns null unless at least two non-blank strata have plots. Plots whose id has no entry in
     * plotStrata, or maps to a blank name, are dropped.
     */
    fun calculate(
        inventory: SquarePlotInventory,
        plots: List<SquarePlotResult>,
        plotStrata: Map<String, String>,
        plotAreaHa: Double,
        confidence: Double = 0.95
    ): SquareStratifiedResult? {
        // Names are trimmed first, so " A" and "A" fall into the same group.
        val groups = plots
            .groupBy { plotStrata[it.plotId]?.trim().orEmpty() }
            .filterKeys { it.isNotBlank() }
        if (groups.size < 2) return null

        val areas = inventory.stratumAreasHa
        // A stratum lacks an area when its entry is absent, zero or negative. The names are sorted
        // so the reported list is deterministic.
        val missingAreas = groups.keys.filter { (areas[it] ?: 0.0) <= 0.0 }.sorted()
        // The total area is known only when every stratum has a positive area. The same strata are
        // listed in strataWithoutArea.
        val totalArea = if (missingAreas.isEmpty()) groups.keys.sumOf { areas.getValue(it) } else null

        val strata = groups.entries.sortedBy { it.key }.map { (name, stratumPlots) ->
            val areaHa = areas[name]?.takeIf { it > 0.0 }
            SquareStratumResult(
                name = name,
                plots = stratumPlots.size,
                evaluatedAreaHa = stratumPlots.size * plotAreaHa,
                areaHa = areaHa,
                weight = if (totalArea != null && totalArea > 0.0 && areaHa != null) areaHa / totalArea else null,
                individuals = stratumPlots.sumOf { it.individuals },
                speciesRichness = stratumPlots.flatMap { it.speciesCounts.keys }.distinct().size,
                densityHa = statistics(stratumPlots.map { it.densityHa }, confidence),
                basalAreaM2Ha = statistics(stratumPlots.map { it.basalAreaM2Ha }, confidence),
                volumeM3Ha = stratumPlots.map { it.volumeM3Ha }
                    .takeIf { values -> values.all { it != null } }
                    ?.let { values -> statistics(values.map { it!! }, confidence) }
            )
        }

        val sampledPlots = groups.values.sumOf { it.size }
        // These are the pooled degrees of freedom, n − L. For example, 10 plots in 3 strata give
        // 7.
        val stratumDegrees = (sampledPlots - groups.size).coerceAtLeast(0)
        val totalSampledArea = sampledPlots * plotAreaHa
        return SquareStratifiedResult(
            strata = strata,
            totalAreaHa = totalArea,
            evaluatedAreaHa = totalSampledArea,
            degreesOfFreedom = stratumDegrees,
            confidence = confidence,
            densityHa = weightedMetric(strata, stratumDegrees, confidence, totalArea, plotAreaHa) { it.densityHa },
            basalAreaM2Ha = weightedMetric(strata, stratumDegrees, confidence, totalArea, plotAreaHa) { it.basalAreaM2Ha },
            volumeM3Ha = if (strata.all { it.volumeM3Ha != null })
                weightedMetric(strata, stratumDegrees, confidence, totalArea, plotAreaHa) { it.volumeM3Ha!! }
            else null,
            strataWithoutArea = missingAreas,
            strataWithoutVariance = strata.filterNot { it.hasOwnVariance }.map { it.name }
        )
    }

    private fun weightedMetric(
        strata: List<SquareStratumResult>,
        stratumDegrees: Int,
        confidence: Double,
        totalAreaHa: Double?,
        plotAreaHa: Double,
        selector: (SquareStratumResult) -> SquareMetricStatistics
    ): SquareStratifiedMetric? {
        // Weights are either all set or all null, because they share one totalArea.
        if (strata.any { it.weight == null }) return null
        val stratumStats = strata.map(selector)
        // The return inside the lambda leaves weightedMetric itself, so a single stratum without a
        // mean makes the whole metric null.
        val means = stratumStats.map { it.mean ?: return null }
        val value = strata.indices.sumOf { index -> strata[index].weight!! * means[index] }

        // Per stratum: variance contribution, finite population fraction times weight, degrees of freedom.
        val contributions = strata.indices.map { index ->
            val stratum = strata[index]
            // A single-plot stratum has a null sd, which is read as 0 here.
            val sd = selector(stratum).sampleStandardDeviation ?: 0.0
            val weight = stratum.weight!!
            if (stratum.plots < 2) {
                // A stratum with a single plot contributes no variance.
                Triple(0.0, 0.0, 0)
            } else {
                val areaHa = stratum.areaHa?.takeIf { it > 0.0 }
                // 0.3 ha / 0.1 ha gives 2.9999999999999996 in binary; a quotient that close to a
                // whole number counts as that number, so 3 plots fit.
                val population = areaHa?.div(plotAreaHa)?.let { q -> Math.rint(q).takeIf { abs(q - it) < 1e-9 } ?: q }
                // For example, a 3 ha stratum with 0.1 ha plots has N = 30, and 6 plots give fpc
                // 0.2. When the area is unknown, or fits fewer plots than were sampled, fpc is 0
                // and no correction applies.
                val fpc = population?.takeIf { it >= stratum.plots }?.let {
                    stratum.plots / it
                } ?: 0.0
                // Continuing the example with weight 0.75: 0.5625 × 0.8 / 6 = 0.075. This is then
                // multiplied by sd².
                val stratumVariance = weight * weight * (1.0 - fpc) / stratum.plots
                // The second value is summed into samplingFraction, and the third is this
                // stratum's n − 1.
                Triple(stratumVariance * sd * sd, fpc * weight, stratum.plots - 1)
            }
        }
        val variance = contributions.sumOf { it.first }
        val standardError = sqrt(variance)
        // Effective degrees of freedom for the t distribution, approximated from the stratum contributions.
        val denominator = contributions.sumOf { (stratumVariance, _, stratumDf) ->
            if (stratumDf >= 1 && stratumVariance > 0.0) stratumVariance * stratumVariance / stratumDf
            else 0.0
        }
        // For example, contributions 4 and 1 with df 5 and 3 give 25 / (3.2 + 0.333) ≈ 7.07. This
        // is truncated to 7, then clamped to between 1 and the pooled df.
        val effectiveDf = if (denominator > 0.0) {
            (variance * variance / denominator).toInt()
                .coerceIn(1, stratumDegrees.coerceAtLeast(1))
        } else {
            // When every contribution is zero, the pooled df is used instead, and it may be 0.
            stratumDegrees
        }
        // With zero degrees of freedom, t is 0, so the interval collapses to the mean.
        val t = if (effectiveDf >= 1) TStudent.valor(effectiveDf, confidence) else 0.0
        val error = t * standardError
        return SquareStratifiedMetric(
            mean = value,
            standardError = standardError,
            degreesOfFreedom = effectiveDf,
            degreesOfFreedomPooled = stratumDegrees,
            samplingFraction = contributions.sumOf { it.second },
            confidence = confidence,
            criticalT = t,
            absoluteError = error,
            relativeErrorPct = if (abs(value) > 0.0) error / abs(value) * 100.0 else null,
            lower = value - error,
            upper = value + error,
            total = totalAreaHa?.let { value * it }
        )
    }

    /**
     * Uses the n − 1 sample variance. An empty list yields sampleSize 0 and a null mean. A single
     * value yields only its mean, with every spread field null.
     */
    internal fun statistics(values: List<Double>, confidence: Double): SquareMetricStatistics {
        if (values.isEmpty()) return empty(0, null)
        val mean = values.average()
        if (values.size < 2) return empty(1, mean)
        val variance = values.sumOf { (it - mean) * (it - mean) } / (values.size - 1)
        val sd = sqrt(variance)
        val se = sd / sqrt(values.size.toDouble())
        val t = TStudent.valor(values.size - 1, confidence)
        val error = t * se
        return SquareMetricStatistics(
            sampleSize = values.size,
            mean = mean,
            sampleStandardDeviation = sd,
            standardError = se,
            coefficientVariationPct = if (abs(mean) > 0.0) sd / abs(mean) * 100.0 else null,
            criticalT95 = t,
            absoluteError95 = error,
            relativeError95Pct = if (abs(mean) > 0.0) error / abs(mean) * 100.0 else null,
            confidence95Lower = mean - error,
            confidence95Upper = mean + error
        )
    }

    /**
     * The arguments are positional: sampleSize, then mean, then the eight spread and interval
     * fields, all null.
     */
    private fun empty(n: Int, mean: Double?) = SquareMetricStatistics(
        n, mean, null, null, null, null, null, null, null, null
    )
}
