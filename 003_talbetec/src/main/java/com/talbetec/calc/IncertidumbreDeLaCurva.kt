package com.talbetec.calc

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Cuánto del margen de error del volumen total viene de LA CURVA de altura.
 *
 * La altura de los árboles sin altura medida se estima con una curva ajustada sobre
 * los árboles medidos. Cuál es el modelo base lo decide
 * [CensoInventarioEngine.curvaDelRodal].
 *
 * El volumen se repite usando curvas reajustadas (bootstrap de los pares
 * diámetro-altura medidos + ruido de los residuos del ajuste), en el MISMO modelo
 * elegido para el censo, y la banda sale de los percentiles de esos totales.
 */
object IncertidumbreDeLaCurva {

    data class Resultado(
        val volumenM3: Double,
        val arboles: Int,
        /** Árboles cuya altura salió estimada por la curva, no medida. */
        val conAlturaEstimada: Int,
        /** Cuánto del volumen descansa en alturas estimadas. */
        val volumenConAlturaEstimadaPct: Double,
        /** Desviación estándar del volumen total entre repeticiones. */
        val desviacionM3: Double,
        val inferiorM3: Double,
        val superiorM3: Double,
        /** Semiancho de la banda (percentiles 2,5 y 97,5) como % del volumen. */
        val errorRelativoPct: Double,
        /** Dispersión residual del ajuste, en metros de altura. */
        val errorDeLaCurvaM: Double,
        val repeticiones: Int,
        /** Modelo de altura sobre el diámetro de la curva base. */
        val modeloHD: Int
    ) {
        /** La banda llega al ±10 % del volumen o más. */
        val bandaAmplia: Boolean get() = errorRelativoPct >= 10.0
    }

    const val REPETICIONES = 300

    /** Mínimo de pares diámetro-altura medidos para propagar el error de la curva. */
    const val MINIMO_PARES = 5

    fun propagar(
        arboles: List<CensoInventarioEngine.Arbol>,
        medidos: List<Pair<Double, Double>>,  // (d, h) de los árboles con altura medida
        especieDe: (String) -> CensoEngine.Especie,
        r1: Double = 23.9,
        r4: Double = 30.0,
        formulaUnica: String? = null,
        repeticiones: Int = REPETICIONES,
        semilla: Long = 20260909L
    ): Resultado? {
        if (arboles.isEmpty() || medidos.size < MINIMO_PARES) return null
        val base = CensoInventarioEngine.curvaDelRodal(medidos) ?: return null

        // Residuos del ajuste base, SOLO para la dispersión (parte aleatoria).
        var sse = 0.0
        var n = 0
        for ((d, h) in medidos) {
            val p = CensoEngine.alturaHD(base.numero, d, base.a, base.b, base.c)
            // Non-finite predictions count in neither the sum of squares nor n.
            if (!p.isFinite()) continue
            sse += (h - p) * (h - p); n++
        }
        if (n < 3) return null
        // Residual dispersion uses n − 2 degrees of freedom, which is why at least three finite
        // predictions are required.
        val sigma = sqrt(sse / (n - 2))

        // Volumen de referencia con la curva base, sin perturbar la altura.
        val volumenBase = totalCon(arboles, especieDe, r1, r4, formulaUnica) {
            CensoEngine.alturaHD(base.numero, it, base.a, base.b, base.c)
        } ?: return null

        // Volumen que descansa en alturas estimadas por la curva.
        var volumenEstimado = 0.0
        var cuantosEstimados = 0
        for (a in arboles) {
            val c = CensoInventarioEngine.calcular(
                a,
                { d -> CensoEngine.alturaHD(base.numero, d, base.a, base.b, base.c) },
                r1, r4, formulaUnica
            ) ?: continue
            // Trees with measured height do not count towards the share resting on the curve.
            if (c.alturaMedida) continue
            volumenEstimado += c.volumenTotalM3
            cuantosEstimados++
        }

        val azar = Random(semilla)
        val totales = ArrayList<Double>(repeticiones)
        repeat(repeticiones) {
            // Bootstrap sample with replacement, the same size as the measured pairs.
            val muestra = List(medidos.size) { medidos[azar.nextInt(medidos.size)] }
            val re = ajustarIgual(base.numero, muestra) ?: return@repeat

            // Una perturbación de altura por cada llamada a la curva (un árbol)
            // dentro de esta repetición.
            val ruidos = HashMap<Int, Double>()
            var indice = 0
            val total = totalCon(arboles, especieDe, r1, r4, formulaUnica) {
                val h = CensoEngine.alturaHD(re.numero, it, re.a, re.b, re.c)
                // Noise is drawn lazily, one normal draw per curve call in call order, so the same
                // seed and inputs reproduce the same totals.
                h + ruidos.getOrPut(indice++) { normal(azar) * sigma }
            }
            if (total != null) totales.add(total)
        }
        // Refits that fail are dropped, so at least half of the repetitions must yield a total;
        // with 300, that is 150.
        if (totales.size < repeticiones / 2) return null

        totales.sort()
        val media = totales.average()
        var suma = 0.0
        for (v in totales) suma += (v - media) * (v - media)
        val varianza = suma / (totales.size - 1)
        // Lower-end percentile index: with 300 totals, 299 × 0.025 = 7.475 truncates to index 7,
        // and 299 × 0.975 = 291.525 gives index 291.
        val inferior = totales[((totales.size - 1) * 0.025).toInt()]
        val superior = totales[((totales.size - 1) * 0.975)
            .toInt().coerceAtMost(totales.size - 1)]
        // The half-width is measured from the base volume, not the bootstrap mean, and takes the
        // wider side so an asymmetric band is not understated.
        val semiancho = maxOf(volumenBase - inferior, superior - volumenBase)

        return Resultado(
            volumenM3 = volumenBase,
            arboles = arboles.size,
            conAlturaEstimada = cuantosEstimados,
            volumenConAlturaEstimadaPct =
                if (volumenBase > 0) volumenEstimado / volumenBase * 100.0 else 0.0,
            desviacionM3 = sqrt(varianza),
            inferiorM3 = inferior,
            superiorM3 = superior,
            errorRelativoPct = if (volumenBase > 0) semiancho / volumenBase * 100.0 else 0.0,
            errorDeLaCurvaM = sigma,
            repeticiones = totales.size,
            modeloHD = base.numero
        )
    }

    /** Reajusta los pares y devuelve el mismo modelo que la curva base; null si no se puede. */
    private fun ajustarIgual(modelo: Int, pares: List<Pair<Double, Double>>): CensoEngine.ModeloAjustado? {
        val ds = pares.map { it.first }
        // A sample made of a single repeated diameter cannot be fitted.
        if (ds.distinct().size < 2) return null
        val ajustados =
            runCatching { CensoEngine.ajustarModelos(ds.toDoubleArray(), pares.map { it.second }.toDoubleArray()) }
                .getOrNull() ?: return null
        // Only the base curve's model number is accepted, so every repetition varies the
        // coefficients, never the model.
        return ajustados.firstOrNull { it.numero == modelo }
    }

    /** Volumen total de los árboles calculables con la curva [h]; null si ninguno. */
    private fun totalCon(
        arboles: List<CensoInventarioEngine.Arbol>,
        especieDe: (String) -> CensoEngine.Especie,
        r1: Double,
        r4: Double,
        formulaUnica: String?,
        h: (Double) -> Double
    ): Double? {
        var total = 0.0
        var calculados = 0
        for (a in arboles) {
            val c = CensoInventarioEngine.calcular(a, h, r1, r4, formulaUnica) ?: continue
            total += c.volumenTotalM3
            calculados++
        }
        // Null separates "no tree calculable" from a real zero total.
        return if (calculados == 0) null else total
    }

    /** Normal estándar (Box-Muller). */
    private fun normal(azar: Random): Double {
        var u = azar.nextDouble()
        // ln(0) is infinite; nextDouble can return 0, so u is redrawn until positive.
        while (u <= 0.0) u = azar.nextDouble()
        val v = azar.nextDouble()
        return sqrt(-2.0 * ln(u)) * cos(2.0 * PI * v)
    }
}
