package com.talbetec.data

import kotlin.math.min

// Lo que mide una marcha a pie sostenida.
const val VELOCIDAD_A_PIE_MPS = 1.4

// Con una precisión peor que esta nunca se abandona la estimación.
const val ACC_MAXIMA_PARA_ABANDONAR_M = 40.0

// Cuántas σ actuales puede valer como mucho la precisión medida para
// abandonar la estimación.
private const val TOLERANCIA_DE_CALIDAD = 3.0

// Umbrales de velocidad para el ruido de proceso.
private const val umbralMarchaRapidaMps = 1.0
private const val umbralMarchaLentaMps = 0.45

// Velocidad suavizada previa a partir de la cual se sigue tratando como
// movimiento.
private const val umbralRuidoSuavizadoCercanoAMovimiento = 0.65

/**
 * Ruido de proceso del filtro, en m/s de desviación: 5,0 en marcha rápida,
 * 2,0 en marcha lenta o cerca de ella, 0,35 en quieto.
 *
 * Con el aparato QUIETO no se tiene en cuenta la velocidad suavizada previa.
 */
fun ruidoDeProcesoMps(
    velocidadReceptorMps: Double,
    velocidadSuavizadaPreviaMps: Double,
    velocidadSostenidaMps: Double = 0.0,
    aparato: EstadoDelAparato = EstadoDelAparato.DESCONOCIDO
): Double {
    val sostenida = GpsJumpPolicy.movimientoCreible(velocidadSostenidaMps, aparato)
    // When QUIETO, a stale high smoothed speed must not keep the noise at 2.0.
    val suavizadaRelevante = if (aparato == EstadoDelAparato.QUIETO) 0.0 else velocidadSuavizadaPreviaMps
    return ruidoDeProcesoSegun(velocidadReceptorMps, suavizadaRelevante, sostenida)
}

/**
 * The first matching branch wins, so both fast thresholds are checked before the slow ones. A
 * receiver at 0.5 with a sustained 1.2 gives 5.0.
 */
private fun ruidoDeProcesoSegun(
    velocidadReceptorMps: Double,
    velocidadSuavizadaPreviaMps: Double,
    velocidadSostenidaMps: Double
): Double = when {
    velocidadReceptorMps >= umbralMarchaRapidaMps -> 5.0
    velocidadSostenidaMps >= umbralMarchaRapidaMps -> 5.0

    velocidadReceptorMps >= umbralMarchaLentaMps -> 2.0
    velocidadSostenidaMps >= umbralMarchaLentaMps -> 2.0
    // The smoothed speed alone can raise the noise to 2.0, never to 5.0.
    velocidadSuavizadaPreviaMps >= umbralRuidoSuavizadoCercanoAMovimiento -> 2.0
    else -> 0.35
}

/**
 * La ganancia no puede indicar un acercamiento imposible: se limita a lo que
 * cubren el radio anunciado más el recorrido plausible (velocidad por un dt de
 * como mucho 5 s), relativo a la distancia. Nunca hay sobrecorrección.
 */
fun gananciaCoherente(
    gananciaPropuesta: Double,
    distanciaM: Double,
    radioAnunciadoM: Double,
    velocidadMps: Double,
    dtSegundos: Double
): Double {
    // An invalid distance or radius leaves the proposed gain uncapped.
    if (distanciaM.isNaN() || distanciaM.isInfinite() || distanciaM <= 0.0) return gananciaPropuesta

    if (radioAnunciadoM.isNaN() || radioAnunciadoM.isInfinite() || radioAnunciadoM <= 0.0) {
        return gananciaPropuesta
    }

    // Negative speed counts as 0, and dt is clamped to 0..5 s.
    val recorridoPlausible = velocidadMps.coerceAtLeast(0.0) * dtSegundos.coerceIn(0.0, 5.0)
    val pasoMaximo = radioAnunciadoM + recorridoPlausible
    // Radius 8, 1.4 m/s and dt 10 give a plausible 7 m and a step of 15. Over 30 m that makes a
    // ceiling of 0.5. Capping at 1 keeps the gain from passing the measurement.
    val techo = (pasoMaximo / distanciaM).coerceIn(0.0, 1.0)

    return min(gananciaPropuesta, techo)
}

/**
 * Varianza del primer punto: la de su precisión más lo que pudo desplazarse a
 * pie desde que se midió (contando como mucho 60 s).
 */
fun varianzaInicialPorAntiguedad(accM: Double, antiguedadSegundos: Double): Double {
    val base = accM * accM
    if (antiguedadSegundos.isNaN() || antiguedadSegundos.isInfinite() || antiguedadSegundos <= 0.0) return base
    // With acc 10 and age 120 s, the age caps at 60, giving 84 m and a variance of 100+7056=7156.
    val posibleDesplazamiento = antiguedadSegundos.coerceAtMost(60.0) * VELOCIDAD_A_PIE_MPS
    return base + posibleDesplazamiento * posibleDesplazamiento
}

/**
 * Cuándo abandonar una estimación. Sin una σ actual válida se abandona; sin
 * una precisión medida válida, no.
 */
fun mereceAbandonarLaEstimacion(sigmaActualM: Double, accMedidaM: Double): Boolean {
    // This is checked first, so when both values are invalid the result is false.
    if (accMedidaM.isNaN() || accMedidaM.isInfinite() || accMedidaM <= 0.0) return false
    if (sigmaActualM.isNaN() || sigmaActualM.isInfinite() || sigmaActualM <= 0.0) return true

    // With σ 10, acc 30 abandons and 31 does not. With σ 20, acc 41 fails on the 40 m cap.
    return accMedidaM <= ACC_MAXIMA_PARA_ABANDONAR_M &&
        accMedidaM <= TOLERANCIA_DE_CALIDAD * sigmaActualM
}
