package com.talbetec.data

import java.util.Locale
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Precisión GNSS expresada como EPE, obtenida a partir de un radio R68 de la
 * posición, con pisos mínimos según el origen del dato.
 */
object GpsPrecision {

    /** Piso del EPE en metros. */
    const val PISO_M = 1.0

    /** Factor de conversión del radio R68 al CEP. */
    const val FACTOR_R68_A_CEP = 0.7799417064122947

    /** Radio R68 mínimo cuyo EPE alcanza [PISO_M]. */
    val SIGMA_MINIMA_M = 1.2821471037880074

    /** Cuadrado de [SIGMA_MINIMA_M]. */
    val VARIANZA_MINIMA_M2 = SIGMA_MINIMA_M * SIGMA_MINIMA_M

    /** Tiempo de observación a partir del cual la fracción empieza a reducirse. */
    private const val REFERENCIA_S = 60.0

    /** Fracción de la lectura cruda admitida hasta [REFERENCIA_S]. */
    const val TOPE_INICIAL = 0.5

    /** Fracción mínima de la lectura cruda. */
    const val TOPE_FINAL = 0.15

    /** Identificador de proveedor para posiciones de un receptor externo. */
    const val PROVEEDOR_RECEPTOR_EXTERNO = "externo"

    /** Piso del EPE en metros para receptores externos. */
    const val PISO_RECEPTOR_M = 0.01

    /**
     * EPE a partir del radio R68, con piso [PISO_M].
     * NaN si el radio no es finito o no es positivo.
     */
    fun epe(radioR68M: Double): Double {
        // Zero, negative, NaN and infinite radii all yield NaN, so callers must check for NaN
        // rather than for zero.
        if (radioR68M.isInfinite() || radioR68M.isNaN() || radioR68M <= 0) return Double.NaN
        // Example: a 10 m radius gives 7.80 m, while a 1 m radius gives 0.78 m and is raised to
        // 1.0 m.
        return max(radioR68M * FACTOR_R68_A_CEP, PISO_M)
    }

    /**
     * Fracción de la lectura cruda que se toma en cuenta según el tiempo
     * observado: [TOPE_INICIAL] hasta [REFERENCIA_S], luego decrece con la raíz
     * del tiempo sin bajar de [TOPE_FINAL].
     */
    fun fraccionSobreLecturaCruda(segundosObservados: Double): Double {
        // Non-finite times are treated like short observations and keep the initial fraction.
        if (segundosObservados.isInfinite() || segundosObservados.isNaN() || segundosObservados <= REFERENCIA_S) {
            return TOPE_INICIAL
        }
        // Example: at 240 s the fraction is 0.5·√0.25 = 0.25; the 0.15 floor applies beyond about
        // 667 s.
        return (TOPE_INICIAL * sqrt(REFERENCIA_S / segundosObservados)).coerceAtLeast(TOPE_FINAL)
    }

    /**
     * Como [epe], pero con piso [PISO_RECEPTOR_M] para receptores externos.
     * NaN si el radio no es finito o no es positivo.
     */
    fun epeReceptor(radioR68M: Double): Double {
        if (radioR68M.isInfinite() || radioR68M.isNaN() || radioR68M <= 0) return Double.NaN
        // Same as epe apart from the 0.01 m floor, so external receivers can report centimetre
        // values.
        return max(radioR68M * FACTOR_R68_A_CEP, PISO_RECEPTOR_M)
    }

    /** Formato del valor según escala: dos decimales bajo el metro, uno arriba. */
    fun textoMetros(m: Double, locale: Locale = Locale.getDefault()): String = when {
        m.isInfinite() || m.isNaN() -> "—"
        // The decimal separator follows the locale, for example a comma in Spanish.
        m < 1.0 -> "%.2f".format(locale, m)
        else -> "%.1f".format(locale, m)
    }

    /**
     * EPE en vivo: el mayor entre el EPE de la sigma filtrada y el de la mitad
     * de la lectura cruda. NaN si la sigma filtrada no da un EPE válido.
     */
    fun epeEnVivo(sigmaFiltradaM: Double, lecturaCrudaM: Double): Double {
        val porFiltro = epe(sigmaFiltradaM)
        if (porFiltro.isInfinite() || porFiltro.isNaN()) return Double.NaN
        // Sin lectura cruda válida sólo cuenta el filtro.
        if (lecturaCrudaM.isInfinite() || lecturaCrudaM.isNaN() || lecturaCrudaM <= 0) return porFiltro
        // Example: raw 4 m gives 1.56 m and filtered 1.5 m gives 1.17 m, so the result is 1.56 m.
        return max(porFiltro, max(lecturaCrudaM * 0.5 * FACTOR_R68_A_CEP, PISO_M))
    }

}
