/*
 * Fits six height–diameter models to sample trees and keeps the one with the highest correlation.
 * It then computes per-tree volume from species coefficients, scales plot totals to per-hectare
 * values, works out pre-sampling statistics and sample sizes (simple and stratified), and builds
 * stand tables by diameter class. The usual path is ajustarRegresiones → mejorRegresion → a
 * ModeloHD. That ModeloHD is passed with an EspecieVol to tablaRodalPino, which calls
 * alturaHDOrNull and volumenOrNull for each class. The object keeps no mutable state, so calls can
 * be made in any order.
 */
package com.talbetec.calc

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * MuestreoEngine — Motor de cálculo del módulo Muestreo
 * ========================================================
 */
object MuestreoEngine {

    // ════════════════════════════════════════════════════════════════
    //  Modelos de altura total hd
    // ════════════════════════════════════════════════════════════════

    val MODELOS_ALTURA = setOf(1, 2, 3, 4, 5, 6)

    /**
     * The keys must match the model numbers, because ajustarRegresiones reads each of 1..6 with !!
     * and would throw if one were missing.
     */
    val NOMBRES_HD = mapOf(
        1 to "H = a + bD",
        2 to "H = 1.3 + aD + bD2",
        3 to "H = a + b ln D",
        4 to "H = 1.3 + (D/(a+bD))^2",
        5 to "H = a + b exp(-0.06D)",
        6 to "H = 1.3 + exp(a + b/(1+D))"
    )

    /**
     * r is the absolute correlation times 100, rounded to one decimal; mejorRegresion ranks models
     * by this value.
     */
    data class ModeloHD(
        val numero: Int,
        val a: Double,
        val b: Double,
        val r: Double,
        val nombre: String
    )

    /**
     * Rounds half up to three decimals with Math.round, so 2.34567 becomes 2.346.
     */
    fun r3(x: Double): Double = Math.round(x * 1000.0) / 1000.0
    /**
     * Same rounding to d decimals; used with 8 for coefficients, 1 for heights and r, and 4 for
     * class volume.
     */
    private fun r(x: Double, d: Int): Double {
        val f = 10.0.pow(d); return Math.round(x * f) / f
    }

    /**
     * Returns null instead of throwing for an unknown model or bad input. For example, model 1
     * with a=2, b=0.5 and D=20 gives 12.0.
     */
    fun alturaHDOrNull(modelo: Int, D: Double, a: Double, b: Double): Double? {
        if (modelo !in MODELOS_ALTURA) return null
        if (!D.isFinite() || D <= 0 || !a.isFinite() || !b.isFinite()) return null
        // Avoids a zero divisor in model 4; any other non-finite result is caught after the when.
        if (modelo == 4 && (a + b * D) == 0.0) return null
        val h = when (modelo) {
            1 -> a + b * D
            2 -> 1.3 + a * D + b * D * D
            3 -> a + b * ln(D)
            4 -> 1.3 + (D / (a + b * D)).pow(2)
            5 -> a + b * exp(-0.06 * D)
            6 -> 1.3 + exp(a + b / (1 + D))
            else -> return null
        }
        if (!h.isFinite()) return null
        // Heights below 1.3 are raised to 1.3, so a negative prediction becomes 1.3.
        return if (h < 1.3) 1.3 else h
    }

    /**
     * Ordinary least squares y = a + bx from the normal equations. For xs=1,2,3 and ys=2,4,6:
     * sx=6, sy=12, sxx=14, sxy=28, b=(84−72)/(42−36)=2 and a=0. If all xs are equal, the
     * denominator is zero.
     */
    private fun linfit(xs: DoubleArray, ys: DoubleArray): Pair<Double, Double> {
        val n = xs.size
        val sx = xs.sum(); val sy = ys.sum()
        var sxx = 0.0; var sxy = 0.0
        for (i in 0 until n) {
            sxx += xs[i] * xs[i]; sxy += xs[i] * ys[i]
        }
        val b = (n * sxy - sx * sy) / (n * sxx - sx * sx)
        val a = (sy - b * sx) / n
        return a to b
    }

    /**
     * Pearson correlation; returns 0 when either series has no spread.
     */
    private fun corr(xs: DoubleArray, ys: DoubleArray): Double {
        val n = xs.size
        val mx = xs.average(); val my = ys.average()
        var num = 0.0; var dx = 0.0; var dy = 0.0
        for (i in 0 until n) {
            num += (xs[i] - mx) * (ys[i] - my)
            dx += (xs[i] - mx).pow(2); dy += (ys[i] - my).pow(2)
        }
        val den = sqrt(dx * dy); return if (den == 0.0) 0.0 else num / den
    }

    /**
     * Least squares without an intercept for y = a·x1 + b·x2, solving the 2×2 normal equations by
     * Cramer's rule.
     */
    private fun fit2(x1: DoubleArray, x2: DoubleArray, ys: DoubleArray): Pair<Double, Double> {
        var s11 = 0.0; var s22 = 0.0; var s12 = 0.0; var sy1 = 0.0; var sy2 = 0.0
        for (i in x1.indices) {
            s11 += x1[i] * x1[i]; s22 += x2[i] * x2[i]; s12 += x1[i] * x2[i]
            sy1 += x1[i] * ys[i]; sy2 += x2[i] * ys[i]
        }
        val det = s11 * s22 - s12 * s12
        val a = (sy1 * s22 - sy2 * s12) / det
        val b = (s11 * sy2 - s12 * sy1) / det
        return a to b
    }

    /**
     * Fits each model by linearising it, so dap and alt must be paired by index. Models 3 and 6
     * need dap > 0, and models 4 and 6 need alt > 1.3 for the sqrt and ln. Models 1 and 3–6 take r
     * from the transformed variables; model 2 takes it from predicted against observed heights.
     */
    fun ajustarRegresiones(dap: DoubleArray, alt: DoubleArray): List<ModeloHD> {
        val out = mutableListOf<ModeloHD>()
        run {
            val (a, b) = linfit(dap, alt)
            val r = abs(corr(dap, alt)) * 100
            out.add(ModeloHD(1, a, b, r, NOMBRES_HD[1]!!))
        }
        run {
            // 1.3 is subtracted because fit2 has no intercept, which makes the fit match H = 1.3 +
            // aD + bD².
            val y = DoubleArray(alt.size) { alt[it] - 1.3 }
            val d2 = DoubleArray(dap.size) { dap[it] * dap[it] }
            val (a, b) = fit2(dap, d2, y)
            val pred = DoubleArray(dap.size) { 1.3 + a * dap[it] + b * dap[it] * dap[it] }
            val r = abs(corr(pred, alt)) * 100
            out.add(ModeloHD(2, a, b, r, NOMBRES_HD[2]!!))
        }
        run {
            val lx = DoubleArray(dap.size) { ln(dap[it]) }
            val (a, b) = linfit(lx, alt)
            val r = abs(corr(lx, alt)) * 100
            out.add(ModeloHD(3, a, b, r, NOMBRES_HD[3]!!))
        }
        run {
            // Model 4 is linearised as D/√(H−1.3) = a + bD; for D=20 and H=10.3, y = 20/3 ≈ 6.667.
            val y = DoubleArray(dap.size) { dap[it] / sqrt(alt[it] - 1.3) }
            val (a, b) = linfit(dap, y)
            val r = abs(corr(dap, y)) * 100
            out.add(ModeloHD(4, a, b, r, NOMBRES_HD[4]!!))
        }
        run {
            // The −0.06 must stay equal to the constant in alturaHDOrNull's model 5.
            val ex = DoubleArray(dap.size) { exp(-0.06 * dap[it]) }
            val (a, b) = linfit(ex, alt)
            val r = abs(corr(ex, alt)) * 100
            out.add(ModeloHD(5, a, b, r, NOMBRES_HD[5]!!))
        }
        run {
            val lz = DoubleArray(dap.size) { 1.0 / (1 + dap[it]) }
            // Model 6 is linearised as ln(H−1.3) = a + b/(1+D).
            val ly = DoubleArray(alt.size) { ln(alt[it] - 1.3) }
            val (a, b) = linfit(lz, ly)
            val r = abs(corr(lz, ly)) * 100
            out.add(ModeloHD(6, a, b, r, NOMBRES_HD[6]!!))
        }
        // Coefficients are stored rounded to 8 decimals, so later height predictions use the
        // rounded values.
        return out.map {
            ModeloHD(
                it.numero,
                r(it.a, 8), r(it.b, 8), r(it.r, 1), it.nombre
            )
        }
    }

    /**
     * Throws on an empty list. On a tie, maxByOrNull keeps the first, which is the lower model
     * number in ajustarRegresiones' order.
     */
    fun mejorRegresion(modelos: List<ModeloHD>): ModeloHD =
        modelos.maxByOrNull { it.r }!!

    // ════════════════════════════════════════════════════════════════
    //  Volumen por especie
    // ════════════════════════════════════════════════════════════════

    val MODELOS_VOLUMEN = setOf(1, 4, 5, 6, 7)

    /**
     * Each coefficient is stored as a mantissa plus a power-of-ten exponent; ra…rd give the real
     * values.
     */
    data class EspecieVol(
        val codigo: String,
        val tipo: Int,
        val modelo: Int,
        val a: Double,
        val b: Double,
        val c: Double = 0.0,
        val d: Double = 0.0,
        val facA: Int = 0, val facB: Int = 0, val facC: Int = 0, val facD: Int = 0,
        val nombre: String = ""
    ) {
        // Coeficientes reales: valor × 10^fac
        val ra: Double
            get() = a * 10.0.pow(facA)
        val rb: Double
            get() = b * 10.0.pow(facB)
        val rc: Double
            get() = c * 10.0.pow(facC)
        val rd: Double
            get() = d * 10.0.pow(facD)
    }

    /**
     * Default broadleaf species on model 7; only c is scaled, so rc = −3.78846470×10⁻¹².
     */
    val LATIF_DEFECTO = EspecieVol(
        "LAT", 0, 7, 0.10833727, 0.000046500, -3.78846470,
        facC = -12,
        nombre = "Latifoliada (defecto)"
    )

    /**
     * ag converts D from centimetres to metres, so model 1 is ra × basal area × height. Models 4,
     * 5 and 7 use D²H directly. Negative volumes are clamped to 0, and non-finite ones return
     * null.
     */
    fun volumenOrNull(esp: EspecieVol, D: Double, H: Double): Double? {
        if (esp.modelo !in MODELOS_VOLUMEN) return null
        if (!D.isFinite() || !H.isFinite()) return null
        val ag = PI / 4 * (D / 100.0).pow(2)
        val d2hAp = D * D * H
        val v = when (esp.modelo) {
            1 -> esp.ra * ag * H
            4 -> (esp.ra + esp.rb * d2hAp) * (1 + esp.rc / D.pow(esp.rd))
            5 -> esp.ra + esp.rb * d2hAp + esp.rc * D * D
            6 -> esp.ra * d2hAp.pow(esp.rb)
            7 -> esp.ra + esp.rb * d2hAp + esp.rc * d2hAp * d2hAp
            else -> return null
        }
        if (!v.isFinite()) return null
        return if (v < 0) 0.0 else v
    }

    /**
     * The expansion factor is 10000/area; a 500 m² plot gives 20, so 12 trees become 240 per
     * hectare.
     */
    fun arbolesHa(n: Int, areaParcelaM2: Double): Double =
        n * (10_000.0 / areaParcelaM2)

    /**
     * Adds each tree's basal area in m² from its DAP in cm, then expands it to one hectare.
     */
    fun areaBasalHa(daps: List<Double>, areaParcelaM2: Double): Double {
        val sumag = daps.sumOf { PI / 4.0 * (it / 100.0).pow(2) }
        return sumag * (10_000.0 / areaParcelaM2)
    }

    fun volumenHa(vols: List<Double>, areaParcelaM2: Double): Double =
        vols.sum() * (10_000.0 / areaParcelaM2)

    // ════════════════════════════════════════════════════════════════
    //  Prediseño
    // ════════════════════════════════════════════════════════════════

    data class Estadistica(
        val n: Int, val media: Double, val desv: Double,
        val max: Double, val min: Double, val cv: Double
    )

    /**
     * Uses the sample standard deviation with n−1; a single value gives desv 0. cv is computed
     * from unrounded values, and only the stored results are rounded.
     */
    fun estadistica(valores: List<Double>): Estadistica {
        val n = valores.size
        if (n == 0) return Estadistica(0, 0.0, 0.0, 0.0, 0.0, 0.0)
        val media = valores.average()
        val varz = if (n > 1) valores.sumOf { (it - media).pow(2) } / (n - 1) else 0.0
        val desv = sqrt(varz)
        val cv = if (media == 0.0) 0.0 else desv / media * 100.0
        return Estadistica(n, r3(media), r3(desv), r3(valores.max()), r3(valores.min()), r3(cv))
    }

    /**
     * n = (t·CV/E)², rounded up; CV=30, E=10 and t=2 give 3600/100 = 36.
     */
    fun premuestreoSimple(cvPct: Double, errorPct: Double, t: Double = 2.0): Int {
        if (errorPct <= 0) return 0
        if (!errorPct.isFinite() || !cvPct.isFinite() || !t.isFinite()) return 0
        val n = (t * t * cvPct * cvPct) / (errorPct * errorPct)
        if (!n.isFinite()) return 0
        return ceil(n).toInt()
    }

    /**
     * Inverse of premuestreoSimple: CV=30, n=36 and t=2 give 10.
     */
    fun errorParaN(cvPct: Double, n: Int, t: Double = 2.0): Double {
        if (n <= 0) return 0.0
        return t * cvPct / sqrt(n.toDouble())
    }

    data class Estrato(
        val nombre: String, val area: Double,
        val media: Double, val desv: Double, val n: Int
    )

    data class ResultadoEstratificado(
        val mediaEstratificada: Double,
        val errorActualPct: Double,
        val tamanoMuestraNeyman: Int,
        val pesos: Map<String, Double>
    )

    /**
     * Strata are weighted by pj = area/A. The stratified mean is Σpj·x̄j, and its variance is
     * Σpj²sj²/nj. The Neyman size is (Σpj·sj)² / ((E·x̄/t)² + Σpj·sj²/N), with the N term only
     * when Ntotal > 0. For two equal-area strata with means 100/200, SDs 20/40, E=10% and t=2:
     * x̄=150, Σpj·sj=30, denom=56.25, n=16.
     */
    fun premuestreoEstratificado(
        estratos: List<Estrato>,
        errorPct: Double,
        t: Double = 2.0,
        Ntotal: Double = 0.0
    ): ResultadoEstratificado {
        val errorAdmisible = errorPct / 100.0
        val A = estratos.sumOf { it.area }
        if (estratos.isEmpty() || !A.isFinite() || A <= 0) {
            return ResultadoEstratificado(0.0, 0.0, 0, emptyMap())
        }
        /**
         * If two strata share a name, associate keeps the later weight, but the sums below still
         * count both.
         */
        val pesos = estratos.associate { it.nombre to (it.area / A) }
        val xst = estratos.sumOf { (it.area / A) * it.media }
        val sumPjSj = estratos.sumOf { (it.area / A) * it.desv }
        val sumPjSj2 = estratos.sumOf { (it.area / A) * it.desv * it.desv }
        val s2st = estratos.sumOf { e ->
            val pj = e.area / A
            // Strata with n ≤ 0 add nothing to the variance of the mean.
            if (e.n > 0) pj * pj * e.desv * e.desv / e.n else 0.0
        }
        val errorActual = if (xst == 0.0) 0.0 else t * sqrt(s2st) / xst * 100.0
        val finPop = if (Ntotal > 0) (1.0 / Ntotal) * sumPjSj2 else 0.0
        // Tamaño de muestra con asignación de Neyman
        val denom = (errorAdmisible * xst / t).pow(2) + finPop
        val nTamano = if (denom > 0.0 && denom.isFinite()) (sumPjSj * sumPjSj) / denom else 0.0
        val nEntero = if (nTamano.isFinite() && nTamano > 0) ceil(nTamano).toInt() else 0
        return ResultadoEstratificado(
            mediaEstratificada = r3(if (xst.isFinite()) xst else 0.0),
            errorActualPct = r3(if (errorActual.isFinite()) errorActual else 0.0),
            tamanoMuestraNeyman = nEntero,
            pesos = pesos.mapValues { r3(it.value) }
        )
    }

    // ════════════════════════════════════════════════════════════════
    //  Tabulación del rodal
    // ════════════════════════════════════════════════════════════════

    data class ClaseRodalPino(
        val clase: Int,
        val altura: Double,
        val frecuencia: Double,
        val areaBasal: Double,
        val volTotal: Double
    )

    /**
     * Classes are processed in ascending order, and each class value is used as D. If any class
     * yields a null height or volume, the non-local return makes the whole result empty.
     */
    fun tablaRodalPino(
        frecuenciasHa: Map<Int, Double>,
        modeloHD: ModeloHD,
        especiePino: EspecieVol
    ): List<ClaseRodalPino> {
        val out = mutableListOf<ClaseRodalPino>()
        frecuenciasHa.toSortedMap().forEach { (clase, frec) ->
            val alt = alturaHDOrNull(modeloHD.numero, clase.toDouble(), modeloHD.a, modeloHD.b)
                ?: return emptyList()
            // Basal area per hectare for the class is frequency × π/4 × (D/100)².
            val aba = frec * PI / 4.0 * (clase / 100.0).pow(2)
            val vte = volumenOrNull(especiePino, clase.toDouble(), alt) ?: return emptyList()
            val vt = frec * vte
            out.add(ClaseRodalPino(clase, r(alt, 1), r3(frec), r3(aba), r(vt, 4)))
        }
        return out
    }

    data class ClaseRodalLatif(
        val especie: String,
        val clasesFrec: Map<Int, Double>,
        val clasesVol: Map<Int, Double>,
        val totalFrec: Double,
        val totalVol: Double
    )

    /**
     * Each triple holds species, DAP and an already computed volume. Output follows the order in
     * which groupBy first meets each species.
     */
    fun tablaRodalLatifoliadas(
        arboles: List<Triple<String, Double, Double>>,
        especies: Map<String, EspecieVol>
    ): List<ClaseRodalLatif> {
        val porEsp = arboles.groupBy { it.first }
        val out = mutableListOf<ClaseRodalLatif>()
        porEsp.forEach { (esp, lst) ->
            val frec = sortedMapOf<Int, Double>()
            val vol = sortedMapOf<Int, Double>()
            lst.forEach { (_, dap, v) ->
                val clase = (kotlin.math.floor(dap / 10.0) * 10).toInt()
                frec[clase] = (frec[clase] ?: 0.0) + 1.0
                vol[clase] = (vol[clase] ?: 0.0) + v
            }
            // Totals are summed from the unrounded maps and rounded once.
            out.add(
                ClaseRodalLatif(
                    esp, frec.mapValues { r3(it.value) },
                    vol.mapValues { r3(it.value) },
                    r3(frec.values.sum()), r3(vol.values.sum())
                )
            )
        }
        return out
    }

}
