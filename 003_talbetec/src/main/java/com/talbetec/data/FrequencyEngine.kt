package com.talbetec.data

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Frequency engine — statistical analysis of sampling plots.
 *
 * Reads:     InventoryTrees grouped by plot
 * Calculates: for each plot, volume/ha (SIB engine)
 *             → mean, standard deviation, coefficient of variation
 *             → standard error, sampling error %
 *             → plots needed for target accuracy
 *             → confidence interval (Student's t, 95%)
 * Writes:    FrecuenciaResult
 */

// ── Engine ────────────────────────────────────────────────────────────────────

object FrequencyEngine {

    // ── Models ────────────────────────────────────────────────────────────────

    data class Parcela(
        val id        : String,
        val nombre    : String,
        val arboles   : List<InventoryTree>
    )

    data class ParcelaResultado(
        val nombre     : String,
        val numArboles : Int,
        val volumenHa  : Double,
        val areaBasalHa: Double,
        val arbolesHa  : Double
    )

    data class FrecuenciaResult(
        // ── Inputs ───────────────────────────────────────────────────────────
        val parcelas             : List<ParcelaResultado>,
        val tamanoParcelaM2      : Double,
        val numParcelas          : Int,

        // ── Statistics ───────────────────────────────────────────────────────
        val volumenHaPromedio    : Double,  // m³/ha mean — used for CI
        val desviacionEstandar   : Double,  // sample standard deviation
        val coefVariacion        : Double,  // % CV
        val errorEstandar        : Double,  // standard error
        val errorMuestreoPorc    : Double,  // reported sampling error %
        val errorObjetivoPorc    : Double,  // target error
        val parcelasNecesarias   : Int,
        val parcelasAdicionales  : Int,
        val limInferiorHa        : Double,  // m³/ha (95% CI lower)
        val limSuperiorHa        : Double,  // m³/ha (95% CI upper)

        // ── Stand totals when a total area is supplied ───────────────────────
        val areaTotalHa          : Double?,
        val volumenTotal         : Double?, // m³
        val areaBasalTotal       : Double?, // m²
        val biomasaTotal         : Double?, // Mg (tier-1: vol × 0.45 × BCEF 1.3)
        val carbonoTotal         : Double?, // biomass × 0.47 × 44/12
        val arbolesTotal         : Double?,
        val confiable            : Boolean,

        // ── True when enough plots exist to compute statistics (n >= 2) ──────
        val errorEstimable       : Boolean = true,

        // ── Number of non-overlapping plots that fit in areaTotalHa ───────────
        // Null when no usable total area was supplied.
        val parcelasPosibles     : Int?    = null
    )

    // Student's t for 95% CI, table values by degrees of freedom; 1.96 beyond 60
    private fun tStudent(gl: Int): Double = when {
        // Zero degrees of freedom only happens with one plot. The margin is then 0 anyway, because
        // sd is 0.
        gl <= 0  -> 12.71
        gl == 1  -> 12.71
        gl == 2  -> 4.303
        gl == 3  -> 3.182
        gl == 4  -> 2.776
        gl == 5  -> 2.571
        gl == 6  -> 2.447
        gl == 7  -> 2.365
        gl == 8  -> 2.306
        gl == 9  -> 2.262
        gl in 10..11 -> 2.228
        gl in 12..13 -> 2.179
        gl in 14..16 -> 2.145
        gl in 17..20 -> 2.093
        gl in 21..30 -> 2.042
        gl in 31..60 -> 2.0
        else     -> 1.96   // ≈ z for 95%
    }

    /**
     * Returns null when no plot has a tree with positive DAP, when the plot size is not positive,
     * or when SibEngine yields no result for any plot. A non-positive errorObjetivo falls back to
     * 15%.
     */
    fun calcular(
        parcelas              : List<Parcela>,
        tamanoParcelaM2       : Double,
        areaTotalHa           : Double?,
        errorObjetivo         : Double = 15.0,
        modeloAltura          : Int?   = null
    ): FrecuenciaResult? {

        // Parcels with all DAP zero/null are excluded from statistics.
        val validas = parcelas.filter { p -> p.arboles.any { (it.dap ?: 0.0) > 0.0 } }
        // A positive plot size is required here because bigN and parcelasPosibles divide by it.
        if (validas.isEmpty() || tamanoParcelaM2 <= 0.0) return null

        // Calculate volume/ha for each plot using the SIB engine individually
        val resultadosParc = mutableListOf<ParcelaResultado>()
        val volsHa         = mutableListOf<Double>()

        // A plot is skipped when SibEngine returns null, so n can be smaller than validas.size.
        // resultadosParc and volsHa always grow together.
        validas.forEach { p ->
            val sib = SibEngine.calcular(p.arboles, tamanoParcelaM2, 1, null, modeloAltura)
                ?: return@forEach
            resultadosParc.add(
                ParcelaResultado(
                    nombre      = p.nombre,
                    numArboles  = p.arboles.count { (it.dap ?: 0.0) > 0.0 },
                    volumenHa   = sib.volumenHa,
                    areaBasalHa = sib.areaBasalHa,
                    arbolesHa   = sib.arbolesHa
                )
            )
            volsHa.add(sib.volumenHa)
        }

        val n = volsHa.size
        if (n == 0) return null

        // ── Statistics ────────────────────────────────────────────────────────
        val media = volsHa.average()
        // Sample SD uses n − 1. A single plot gives 0 instead of dividing by zero.
        val sd = if (n > 1) {
            sqrt(volsHa.sumOf { (it - media).pow(2) } / (n - 1))
        } else 0.0

        val cv = if (media != 0.0) (sd / media) * 100.0 else 0.0

        val t = tStudent(n - 1)

        // Finite-population correction when a total area is supplied.
        val fpc = if (areaTotalHa != null && areaTotalHa > 0) {
            // bigN is how many plot-sized units fit in the stand. For example, 10 ha with 500 m²
            // plots gives 200 units, and with n = 20 the correction is sqrt(180/200) ≈ 0.949.
            val bigN = (areaTotalHa * 10000.0) / tamanoParcelaM2
            // When n reaches bigN, no correction is applied. This also keeps the square root from
            // going negative.
            if (bigN > n.toDouble()) sqrt((bigN - n) / bigN) else 1.0
        } else 1.0

        val errorEstandar = if (n > 0) (sd / sqrt(n.toDouble())) * fpc else 0.0
        // Example: mean 200, sd 50, n 10 and t 2.262 give SE 15.81 and an error of 17.9%.
        val errorMuestreo = if (media != 0.0) (t * errorEstandar / media) * 100.0 else 0.0

        // ── Plots needed to reach target accuracy ─────────────────────────────
        val objetivo          = if (errorObjetivo > 0) errorObjetivo else 15.0
        // The current t is used without iterating. CV 25 with t 2.262 and a target of 15 gives
        // (3.77)² = 14.21, which becomes 15. When CV is 0 the current n is kept, so no extra plots
        // are requested.
        val nNecesario        = if (cv > 0) ceil((t * cv / objetivo).pow(2)).toInt() else n
        val adicionales       = (nNecesario - n).coerceAtLeast(0)

        // Possible plots without overlap
        val parcelasPosibles = if (areaTotalHa != null && areaTotalHa > 0 && tamanoParcelaM2 > 0) {
            val areaRodalM2 = areaTotalHa * 10_000.0
            // This is at least 1, even when one plot is larger than the stand.
            floor(areaRodalM2 / tamanoParcelaM2).toInt().coerceAtLeast(1)
        } else null

        // Is a valid statistical estimate available?
        val estimable = n >= 2

        // ── Confidence interval (t-Student, 95%) ─────────────────────────────
        val margen      = t * errorEstandar
        // Volume cannot be negative, so clamping the lower limit can make the interval asymmetric.
        val limInf      = (media - margen).coerceAtLeast(0.0)
        val limSup      = media + margen

        // ── Totals if total area is available ─────────────────────────────────
        val volTotal    = areaTotalHa?.takeIf { it > 0 }?.let { media * it }
        // Mean basal area per ha (m²/ha) across sampled plots
        val abPromedio  = resultadosParc.map { it.areaBasalHa }.average()
        val abTotal     = areaTotalHa?.takeIf { it > 0 }?.let { abPromedio * it }
        val arbolesProm = resultadosParc.map { it.arbolesHa }.average()
        val arbolesTot  = areaTotalHa?.takeIf { it > 0 }?.let { arbolesProm * it }

        // Tier-1: biomass = volume × 0.45 (wood density) × 1.3 (BEF)
        val biomasaTot  = volTotal?.let { it * 0.45 * 1.3 }
        // 44/12 converts carbon mass to CO₂. For example, 1000 m³ gives 585 Mg of biomass and
        // ≈1008 of CO₂.
        val carbonoTot  = biomasaTot?.let { it * 0.47 * (44.0 / 12.0) }

        // With one plot the error is 0, so n >= 2 keeps a single plot from counting as reliable.
        return FrecuenciaResult(
            parcelas           = resultadosParc,
            tamanoParcelaM2    = tamanoParcelaM2,
            numParcelas        = n,
            volumenHaPromedio  = media,
            desviacionEstandar = sd,
            coefVariacion      = cv,
            errorEstandar      = errorEstandar,
            errorMuestreoPorc  = errorMuestreo,
            errorObjetivoPorc  = objetivo,
            parcelasNecesarias = nNecesario,
            parcelasAdicionales= adicionales,
            limInferiorHa      = limInf,
            limSuperiorHa      = limSup,
            areaTotalHa        = areaTotalHa,
            volumenTotal       = volTotal,
            areaBasalTotal     = abTotal,
            biomasaTotal       = biomasaTot,
            carbonoTotal       = carbonoTot,
            arbolesTotal       = arbolesTot,
            confiable          = errorMuestreo <= objetivo && n >= 2,
            errorEstimable     = estimable,
            parcelasPosibles   = parcelasPosibles
        )
    }
}
