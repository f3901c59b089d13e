package com.talbetec.data

import kotlin.math.max
import kotlin.math.pow

/**
 * Motor de **tabla de clases diamétricas** con volumen y factores de expansión.
 *
 * Metodología:
 *   1) Para cada árbol con DAP y sin altura medida (>= 1.3 m), se ESTIMA la
 *      altura con un modelo hipsométrico ajustado a los pares (DAP, altura)
 *      reales del propio inventario (modelo forzado o selección automática).
 *   2) El volumen por árbol se calcula con la ecuación de su especie
 *      [volumenEspecie] y se descuenta el % de defecto.
 *   3) Los árboles se agrupan en clases diamétricas (amplitud 2 cm) y se acumula
 *      N, AB (área basal) y V (volumen) por clase.
 *   4) El **factor de expansión** f = 1 / superficie_muestreada_ha convierte los
 *      totales de la muestra a valores por hectárea; con el área total del
 *      proyecto entrega el estimado para todo el bosque.
 *
 * [tieneEcuacionPropia] dice si una especie tiene ecuación de volumen propia
 * (PINU/CONI_).
 */
object ClasesDiametricasEngine {

    /**
     * Volumen individual (m³, bruto), mínimo 0 m³.
     *
     *   - PINU*, CONI_ (incluye PINUCH): V = 2.82e-5·D²·H − 0.0094
     *   - OTRAS: V = π/4·(D/100)²·H·0.5 (cilindro × factor de forma 0.5).
     */
    private fun volumenEspecie(especie: String, d: Double, h: Double): Double {
        // Case and surrounding spaces are normalised so that prefixes like " pinu" still match.
        val sp = especie.uppercase().trim()
        val v = when {
            sp.startsWith("PINU") ||
            sp.startsWith("CONI_") ||
            sp.startsWith("PINUCH") -> -0.0094 + 0.0000282 * d.pow(2) * h
            else -> 0.7854 * (d / 100.0).pow(2) * h * 0.5
        }
        // The conifer equation is negative for small trees, and those are clamped to 0. For
        // example, D=5 and H=3 give 2.82e-5·25·3 − 0.0094 ≈ −0.0073, which becomes 0.
        return maxOf(v, 0.0)
    }

    /**
     * ¿La especie tiene una ecuación de volumen PROPIA (no el cilindro genérico
     * ×0.5)? true para coníferas (PINU*, CONI_). Las demás se cubican por forma
     * cilíndrica.
     */
    fun tieneEcuacionPropia(especie: String): Boolean {
        val sp = especie.uppercase().trim()
        return sp.startsWith("PINU") || sp.startsWith("CONI_")
    }

    data class ClaseDiametrica(
        val clase: String,          // "20-22"
        val centro: Double,         // 21.0
        val numArboles: Int,        // N en la muestra
        val alturaPromedio: Double, // medida + estimada
        val areaBasal: Double,      // m²
        val volumenBruto: Double,   // m³
        val volumenNeto: Double     // m³ (−% defecto)
    )

    data class ClasesDiametricasResult(
        val modeloAltura: HypsometricModels.FitResult,
        val numArbolesTotal: Int,
        val numConAltura: Int,
        val numEstimados: Int,
        val clases: List<ClaseDiametrica>,
        val volumenBrutoTotal: Double,
        val volumenNetoTotal: Double,
        val areaBasalTotal: Double,
        // Expansión (null si no hay superficie muestreada)
        val areaMuestreadaHa: Double?,
        val volBrutoHa: Double?,
        val volNetoHa: Double?,
        val areaBasalHa: Double?,
        val numArbolesHa: Double?,
        val areaTotalHa: Double?,
        val volNetoBosque: Double?,
        val volBrutoBosque: Double?,
        val numArbolesBosque: Double?,
        // Validación
        val advertenciaMuestra: String? // no-null si n < 30 con altura medida
    )

    private fun claseDe(dap: Double): Pair<String, Double> {
        /**
         * Truncation puts a tree in the 2 cm class whose lower bound is inclusive. For example,
         * 21.7 cm gives "20-22" with centre 21.0, while 22.0 cm falls in "22-24".
         */
        val low = (dap / 2).toInt() * 2
        return Pair("$low-${low + 2}", low + 1.0)
    }

    /** [modeloAltura] fuerza el modelo hipsométrico; null lo selecciona
     *  automáticamente. [areaMuestreadaHa] es la superficie muestreada usada
     *  para los factores de expansión y [areaTotalHa] el área total para el
     *  estimado del bosque. */
    fun calcular(
        trees: List<InventoryTree>,
        modeloAltura: Int? = null,
        areaMuestreadaHa: Double? = null,
        areaTotalHa: Double? = null
    ): ClasesDiametricasResult? {
        // Trees with a null or non-positive DAP are excluded from every total and count.
        val conDap = trees.filter { (it.dap ?: 0.0) > 0.0 }
        if (conDap.isEmpty()) return null

        // 1) Ajuste del modelo hipsométrico con los pares medidos.
        val pares = conDap
            .filter { (it.alt ?: 0.0) >= 1.3 }
            .map { it.dap!! to it.alt!! }
        // The call returns null when no tree has a measured height of at least 1.3 m, even if DAPs
        // exist.
        if (pares.isEmpty()) return null  // sin nada que calibrar, no hay ecuación posible
        val fit = if (modeloAltura != null) {
            HypsometricModels.fit(modeloAltura, pares)
        } else {
            HypsometricModels.fitBest(pares)
        }

        data class ArbolCalc(val dap: Double, val altura: Double, val especie: String, val defecto: Double)

        // 2) Alturas calculadas por árbol (medida real o estimada).
        var medidos = 0
        var estimados = 0
        val calculados = conDap.map { t ->
            val dap = t.dap!!
            val alt = t.alt
            // A blank species falls back to "PINUOO", which starts with PINU, so those trees are
            // cubed with the conifer equation.
            val esp = t.especie.ifBlank { "PINUOO" }
            val def = t.defectoPorcentaje ?: 0.0
            // This uses the same 1.3 m threshold as the calibration pairs, so medidos always
            // equals pares.size. The sample-size warning counts exactly the trees used for the
            // fit.
            if (alt != null && alt >= 1.3) {
                medidos++
                ArbolCalc(dap, alt, esp, def)
            } else {
                estimados++
                val altEst = if (fit.ok) {
                    HypsometricModels.evaluate(fit.modelo, dap, fit.a, fit.b, fit.c)
                } else 0.0
                // The 1.3 m floor also applies when the fit failed. In that case altEst is 0.0, so
                // every unmeasured tree gets a height of 1.3 m.
                ArbolCalc(dap, max(altEst, 1.3), esp, def)
            }
        }

        // 3) Volumen con la ecuación de SU especie + descuento de defecto.
        // 4) Acumulación por clase diamétrica (amplitud 2 cm).
        data class Acum(var n: Int = 0, var sumAlt: Double = 0.0, var ab: Double = 0.0,
                        var vBruto: Double = 0.0, var vNeto: Double = 0.0, var centro: Double = 0.0)
        // Keys are ordered by their numeric lower bound, so "8-10" comes before "10-12". Plain
        // string order would put "10-12" first.
        val mapa = sortedMapOf<String, Acum>(compareBy { it.substringBefore("-").toInt() })
        var vBrutoTot = 0.0
        var vNetoTot = 0.0
        var abTot = 0.0
        for (a in calculados) {
            val vBruto = volumenEspecie(a.especie, a.dap, a.altura)
            // The remaining fraction is clamped after conversion. A defect above 100% gives 0 and
            // a negative defect leaves the gross volume unchanged. For example, 15% gives 0.85.
            val vNeto = vBruto * (1 - a.defecto / 100.0).coerceIn(0.0, 1.0)
            // DAP is converted from cm to m before π/4·d². For example, 20 cm gives about 0.0314
            // m².
            val ab = Math.PI / 4.0 * (a.dap / 100.0).pow(2)
            val (cl, centro) = claseDe(a.dap)
            val ac = mapa.getOrPut(cl) { Acum() }
            ac.n += 1
            ac.sumAlt += a.altura
            ac.ab += ab
            ac.vBruto += vBruto
            ac.vNeto += vNeto
            // All trees in a class share one centre, so overwriting it on each tree is harmless.
            ac.centro = centro
            vBrutoTot += vBruto; vNetoTot += vNeto; abTot += ab
        }

        val clases = mapa.map { (cl, ac) ->
            ClaseDiametrica(
                clase = cl,
                centro = ac.centro,
                numArboles = ac.n,
                alturaPromedio = if (ac.n > 0) ac.sumAlt / ac.n else 0.0,
                areaBasal = ac.ab,
                volumenBruto = ac.vBruto,
                volumenNeto = ac.vNeto
            )
        }

        // 5) Factores de expansión a hectárea y al bosque.
        val fe = if (areaMuestreadaHa != null && areaMuestreadaHa > 0) 1.0 / areaMuestreadaHa else null
        // With 0.5 ha sampled, fe is 2, so 12 m³ in the sample becomes 24 m³/ha.
        val volNetoHa = fe?.let { vNetoTot * it }
        val volBrutoHa = fe?.let { vBrutoTot * it }
        val abHa = fe?.let { abTot * it }
        // This counts every tree with DAP, both measured and estimated.
        val nHa = fe?.let { calculados.size * it }

        return ClasesDiametricasResult(
            modeloAltura = fit,
            numArbolesTotal = calculados.size,
            numConAltura = medidos,
            numEstimados = estimados,
            clases = clases,
            volumenBrutoTotal = vBrutoTot,
            volumenNetoTotal = vNetoTot,
            areaBasalTotal = abTot,
            areaMuestreadaHa = areaMuestreadaHa,
            volBrutoHa = volBrutoHa,
            volNetoHa = volNetoHa,
            areaBasalHa = abHa,
            numArbolesHa = nHa,
            areaTotalHa = areaTotalHa,
            volNetoBosque = if (volNetoHa != null && areaTotalHa != null && areaTotalHa > 0) volNetoHa * areaTotalHa else null,
            volBrutoBosque = if (volBrutoHa != null && areaTotalHa != null && areaTotalHa > 0) volBrutoHa * areaTotalHa else null,
            numArbolesBosque = if (nHa != null && areaTotalHa != null && areaTotalHa > 0) nHa * areaTotalHa else null,
            advertenciaMuestra = if (medidos < 30) {
                "Solo $medidos arboles con altura medida. Para una regresion confiable se recomiendan >=30 distribuidos en todas las clases diametricas."
            } else null
        )
    }
}
