package com.talbetec.calc

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Función de ahusamiento segmentada con dos puntos de unión:
 *
 * f(x) = b1·(x-1) + b2·(x²-1) + b3·(a1-x)²·I(x≤a1) + b4·(a2-x)²·I(x≤a2)
 *
 * donde x = h/H (altura relativa) e I es el indicador (1 si se cumple la
 * condición, 0 si no). f(x) es la razón (d/dap)², de modo que el diámetro
 * a una altura es dap·√f(x) cuando f(x) > 0.
 *
 * Por integración analítica de la parte positiva de f permite calcular
 * volumen total, volumen hasta un diámetro límite y volumen por trozas.
 */
data class Ahusamiento(
    val b1: Double,                          // coeficiente lineal
    val b2: Double,                          // coeficiente cuadrático
    val b3: Double,                          // coeficiente del tramo x ≤ a1
    val b4: Double,                          // coeficiente del tramo x ≤ a2
    val a1: Double,                          // primer punto de unión (altura relativa)
    val a2: Double,                          // segundo punto de unión (altura relativa)
    val rmseDiametroCm: Double,              // error del ajuste, en cm
    val nArboles: Int,                       // árboles usados en el ajuste
    val nSecciones: Int,                     // secciones (h, d) usadas en el ajuste
    val rmseValidacionCm: Double = Double.NaN, // RMSE de validación en cm; NaN si no validado
    val sesgoDiametroCm: Double = Double.NaN,  // sesgo del diámetro en cm; NaN si no validado
    val sesgoPorTramo: List<SesgoTramo> = emptyList(), // sesgo por tramos de altura relativa
    val perfilMonotono: Boolean = true,        // si el perfil es decreciente con la altura
    val desviacionEnDapCm: Double = Double.NaN, // desviación del modelo a la altura del dap, en cm
    val avisos: List<String> = emptyList(),    // advertencias del diagnóstico
) {
    private companion object {
        const val MAX_TROZAS = 40
        const val ITERACIONES_BISECCION = 60
    }

    /** Evaluación de f(x). Cada indicador I(x≤a_i) anula su aporte por encima del punto de unión. */
    private fun funcionPerfil(x: Double): Double {
        val aporteUmbral1 = if (x <= a1) b3 * (a1 - x).pow(2) else 0.0
        val aporteUmbral2 = if (x <= a2) b4 * (a2 - x).pow(2) else 0.0
        return b1 * (x - 1.0) + b2 * (x * x - 1.0) + aporteUmbral1 + aporteUmbral2
    }

    /** Valor de f(x) = (d/dap)² en una altura relativa. */
    fun fraccionCuadratica(alturaRelativa: Double): Double {
        return funcionPerfil(alturaRelativa)
    }

    /**
     * Diámetro a una altura dada, d = dap·√f(h/H). Devuelve 0 si la altura
     * total no es positiva, si la altura pedida alcanza la altura total o
     * si f no es positiva.
     */
    fun diametroCm(dapCm: Double, alturaTotalM: Double, alturaM: Double): Double {
        // At and above the total height the diameter is always 0, whatever f(1) is.
        if (alturaTotalM <= 0.0 || alturaM >= alturaTotalM) return 0.0
        val razon = funcionPerfil(alturaM / alturaTotalM)
        return if (razon <= 0.0) 0.0 else dapCm * sqrt(razon)
    }

    /**
     * Coeficientes del polinomio f(x) = q2·x² + q1·x + q0 válido en el
     * tramo que contiene a x: cada término con indicador activo se expande
     * como (a-x)² y se suma a los coeficientes.
     */
    private fun coeficientesPolinomio(x: Double): DoubleArray {
        var q2 = b2
        var q1 = b1
        // b1·(x−1) + b2·(x²−1) gives the constant term −b1−b2.
        var q0 = -b1 - b2
        if (x <= a1) {
            // b3·(a1-x)² = b3·x² − 2a1·b3·x + a1²·b3
            q2 += b3
            q1 -= 2.0 * a1 * b3
            q0 += b3 * a1 * a1
        }
        if (x <= a2) {
            q2 += b4
            q1 -= 2.0 * a2 * b4
            q0 += b4 * a2 * a2
        }
        return doubleArrayOf(q2, q1, q0)
    }

    /**
     * Integral de la parte positiva de f entre las alturas relativas
     * `desde` y `hasta`, partida en los puntos de unión a1 y a2 para que
     * cada tramo sea un único polinomio.
     */
    private fun integralPositiva(desde: Double, hasta: Double): Double {
        if (hasta <= desde) return 0.0
        // The junction points a1 and a2 are added only when strictly inside (desde, hasta), so
        // each stretch between consecutive cuts follows a single polynomial and the sorted set
        // drops duplicate cuts.
        val cortes = sortedSetOf(desde, hasta).also { conjunto ->
            for (cuadratico in listOf(a1, a2)) {
                if (cuadratico > desde && cuadratico < hasta) conjunto.add(cuadratico)
            }
        }.toList()
        var total = 0.0
        for (indice in 0 until cortes.size - 1) {
            val llo = cortes[indice]
            val lhi = cortes[indice + 1]
            if (lhi <= llo) continue
            // The midpoint picks the branch. At x equal to a1 or a2 the indicator is still on (x ≤
            // a), so testing an endpoint could pick the other branch's coefficients.
            val puntoMedio = (llo + lhi) / 2.0
            val (q2, q1, q0) = coeficientesPolinomio(puntoMedio)
            total += integralPositivaDeParabola(q2, q1, q0, llo, lhi)
        }
        return total
    }

    /**
     * Integral de q2·x² + q1·x + q0 sobre [lo, hi] ignorando contribuciones negativas.
     * Resuelve las raíces reales por la fórmula cuadrática cuando q2≠0;
     * si q2≈0, la parábola degenera en recta (raíz en -q0/q1).
     */
    private fun integralPositivaDeParabola(q2: Double, q1: Double, q0: Double, lo: Double, hi: Double): Double {
        // Real roots strictly inside (lo, hi) become extra nodes, so f keeps one sign on each
        // piece and a midpoint test is enough to classify it.
        val nodos = sortedSetOf(lo, hi).also { conjunto ->
            when {
                // Below 1e-15 the quadratic term counts as zero and the curve is a line. If q1 is
                // also that small, f is constant and no root is added.
                abs(q2) < 1e-15 -> if (abs(q1) > 1e-15) {
                    val raiz = -q0 / q1
                    if (raiz > lo && raiz < hi) conjunto.add(raiz)
                }
                else -> {
                    val disc = q1 * q1 - 4.0 * q2 * q0
                    if (disc > 0.0) {
                        val raiz = sqrt(disc)
                        for (candidato in listOf((-q1 - raiz) / (2.0 * q2), (-q1 + raiz) / (2.0 * q2))) {
                            if (candidato > lo && candidato < hi) conjunto.add(candidato)
                        }
                    }
                }
            }
        }.toList()
        var suma = 0.0
        for (indice in 0 until nodos.size - 1) {
            val x1 = nodos[indice]
            val x2 = nodos[indice + 1]
            if (x2 <= x1) continue
            val puntoMedio = (x1 + x2) / 2.0
            val valor = q2 * puntoMedio * puntoMedio + q1 * puntoMedio + q0
            // Pieces where f is not positive add nothing, so a negative profile near the apex
            // never subtracts volume.
            if (valor > 0.0) suma += primitiva(q2, q1, q0, x2) - primitiva(q2, q1, q0, x1)
        }
        return suma
    }

    /**
     * No integration constant is needed because only differences of the antiderivative are used.
     */
    private fun primitiva(q2: Double, q1: Double, q0: Double, x: Double): Double =
        q2 * x * x * x / 3.0 + q1 * x * x / 2.0 + q0 * x

    /** Volumen integrado del perfil entre dos alturas, en m³. */
    fun volumenM3(dapCm: Double, alturaTotalM: Double, desdeM: Double, hastaM: Double): Double {
        if (alturaTotalM <= 0.0 || hastaM <= desdeM) return 0.0
        // Clamping to [0, 1] keeps the polynomial from being evaluated below the ground or above
        // the apex.
        val x1 = (desdeM / alturaTotalM).coerceIn(0.0, 1.0)
        val x2 = (hastaM / alturaTotalM).coerceIn(0.0, 1.0)
        val integral = integralPositiva(x1, x2)
        // V = ∫π(d/2)²dh = π·(dap/2)²·H ∫f(x)dx; d_m = dap_cm/100.
        return (PI / 4.0 * (dapCm / 100.0).pow(2) * alturaTotalM * integral).coerceAtLeast(0.0)
    }

    /** Volumen total del árbol desde el tocón hasta el ápice (m³). */
    fun volumenTotalM3(dapCm: Double, alturaTotalM: Double, alturaToconM: Double = 0.3): Double =
        volumenM3(dapCm, alturaTotalM, alturaToconM, alturaTotalM)

    /**
     * Devuelve la altura (m) hasta la que el diámetro se mantiene en o por
     * encima de un límite comercial dado. Usa bisección sobre el perfil.
     */
    fun alturaComercialM(
        dapCm: Double,
        alturaTotalM: Double,
        diametroLimiteCm: Double,
    ): Double {
        if (dapCm <= 0.0 || alturaTotalM <= 0.0) return 0.0
        // If the base diameter is already under the limit, the result is 0. This also means the
        // lower bound satisfies the limit before bisection starts.
        if (diametroCm(dapCm, alturaTotalM, 0.0) < diametroLimiteCm) return 0.0
        var desde = 0.0
        var hasta = alturaTotalM
        // Sixty halvings shrink the interval to H/2^60, which is below double resolution for any
        // real tree height. With a non-monotone profile only one crossing is found.
        repeat(ITERACIONES_BISECCION) {
            val medio = (desde + hasta) / 2.0
            if (diametroCm(dapCm, alturaTotalM, medio) >= diametroLimiteCm) desde = medio
            else hasta = medio
        }
        // The lower bound is returned because `desde` only moves to heights whose diameter is at
        // least the limit.
        return desde
    }

    /**
     * Volumen comercial integrado desde el tocón hasta que el diámetro
     * desciende por debajo del límite (m³). Cuando esa altura no supera
     * la del tocón, devuelve 0.
     */
    fun volumenHastaLimiteM3(
        dapCm: Double,
        alturaTotalM: Double,
        diametroLimiteCm: Double,
        alturaToconM: Double = 0.3,
    ): Double {
        val alturaCom = alturaComercialM(dapCm, alturaTotalM, diametroLimiteCm)
        if (alturaCom <= alturaToconM) return 0.0
        return volumenM3(dapCm, alturaTotalM, alturaToconM, alturaCom)
    }

    /**
     * Corta el fuste en trozas de `largoTrozaM` empezando por el tocón
     * (`alturaToconM`). Se detiene cuando la troza sobrepasa la altura
     * total, cuando el diámetro en punta cae por debajo de
     * `diametroMinimoCm` o al alcanzar el máximo de trozas.
     */
    fun surtidos(
        dapCm: Double,
        alturaTotalM: Double,
        largoTrozaM: Double = 2.5,
        diametroMinimoCm: Double = 20.0,
        alturaToconM: Double = 0.3,
    ): List<Troza> {
        // A length that is zero, negative, NaN or infinite would never move `inicio` forward, so
        // no logs are produced.
        if (largoTrozaM <= 0.0 || largoTrozaM.isInfinite() || largoTrozaM.isNaN()) return emptyList()
        val salida = mutableListOf<Troza>()
        var inicio = alturaToconM
        while (salida.size < MAX_TROZAS) {
            val corte = inicio + largoTrozaM
            // A remaining top piece shorter than `largoTrozaM` is not emitted.
            if (corte > alturaTotalM) break
            val dPunta = diametroCm(dapCm, alturaTotalM, corte)
            if (dPunta < diametroMinimoCm) break
            salida += Troza(
                numero = salida.size + 1,
                desdeM = inicio,
                hastaM = corte,
                diametroPuntaCm = dPunta,
                volumenM3 = volumenM3(dapCm, alturaTotalM, inicio, corte),
            )
            // Each log starts exactly where the previous one was cut, so there are no gaps between
            // logs.
            inicio = corte
        }
        return salida
    }
}
