package com.talbetec.data

import kotlin.math.max

/**
 * Matemática pura de precisión GPS: EPE a partir de un radio R68 y fracción de la
 * lectura cruda que se toma como incertidumbre según el tiempo observado.
 */
object GpsPrecision {
    /** Convierte un radio R68 en CEP. */
    const val FACTOR_R68_A_CEP = 0.7799417064122947

    /** Piso de la EPE, en metros. */
    const val PISO_M = 1.0

    /** σ mínima cuya EPE llega justo al piso, y su cuadrado. */
    val SIGMA_MINIMA_M = PISO_M / FACTOR_R68_A_CEP
    /**
     * About 1.282 m and 1.644 m²; any smaller σ gives an EPE clamped to the floor.
     */
    val VARIANZA_MINIMA_M2 = SIGMA_MINIMA_M * SIGMA_MINIMA_M

    /** EPE de un radio R68; Double.NaN si no es finito o no es positivo.
     *  Nunca baja de [PISO_M]. */
    fun epe(radioR68M: Double): Double =
        if (radioR68M.isNaN() || radioR68M.isInfinite() || radioR68M <= 0.0)
            /**
             * NaN rather than the floor, so an invalid radius cannot pass for a precise one.
             */
            Double.NaN
        else (radioR68M * FACTOR_R68_A_CEP).coerceAtLeast(PISO_M)

    /** Piso del EPE para receptores externos, que dan precisiones de centímetros. */
    const val PISO_RECEPTOR_M = 0.01

    /**
     * Como [epe], pero con piso [PISO_RECEPTOR_M] para receptores externos.
     * NaN si el radio no es finito o no es positivo.
     */
    fun epeReceptor(radioR68M: Double): Double {
        if (radioR68M.isInfinite() || radioR68M.isNaN() || radioR68M <= 0) return Double.NaN
        return (radioR68M * FACTOR_R68_A_CEP).coerceAtLeast(PISO_RECEPTOR_M)
    }

    /** Fracción de la lectura cruda hasta [REFERENCIA_S] segundos. */
    const val TOPE_INICIAL = 0.5
    /** Piso de la fracción. */
    const val TOPE_FINAL = 0.15

    /** Tiempo de referencia: a partir de aquí la fracción decae ∝ 1/√t. */
    private const val REFERENCIA_S = 60.0

    /**
     * E.g. 240 s gives 0.5·√(60/240) = 0.25; the 0.15 floor is reached at about 667 s.
     */
    fun fraccionSobreLecturaCruda(segundosObservados: Double): Double =
        if (segundosObservados.isNaN() || segundosObservados.isInfinite() || segundosObservados <= REFERENCIA_S)
            /**
             * NaN or infinite time also yields the initial fraction, not the floor.
             */
            TOPE_INICIAL
        else (TOPE_INICIAL * kotlin.math.sqrt(REFERENCIA_S / segundosObservados))
            .coerceAtLeast(TOPE_FINAL)

    /** EPE en vivo: la mayor entre la del filtro y la de la mitad de la lectura cruda
     *  (con piso [PISO_M]); Double.NaN si el filtro no da una EPE finita. */
    fun epeEnVivo(sigmaFiltradaM: Double, lecturaCrudaM: Double): Double {
        val porFiltro = epe(sigmaFiltradaM)
        if (porFiltro.isNaN() || porFiltro.isInfinite()) return Double.NaN
        // An invalid or non-positive raw reading is ignored and the filter EPE stands alone.
        if (lecturaCrudaM.isNaN() || lecturaCrudaM.isInfinite() || lecturaCrudaM <= 0.0)
            return porFiltro
        // E.g. σ 2 m gives 1.56 m, and raw 10 m gives 0.5·10·0.78 = 3.90 m, so the result is 3.90
        // m.
        return max(porFiltro, max(0.5 * lecturaCrudaM * FACTOR_R68_A_CEP, PISO_M))
    }
}
