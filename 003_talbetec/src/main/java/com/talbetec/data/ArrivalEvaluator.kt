package com.talbetec.data

/**
 * Decide cuándo se llegó al punto objetivo.
 *
 * Regla:
 *  - Radio de llegada = máx(baseRadiusM, accuracyM); si la precisión no es válida, baseRadiusM.
 *  - Se descartan lecturas con precisión no finita o mayor que `maxUsableAccuracyM`.
 *  - Una lectura fuera del radio reinicia el avance.
 *  - Se exigen `requiredConsecutive` lecturas dentro del radio y que haya pasado al menos
 *    `requiredSpanMillis` desde la primera de ellas.
 */
class ArrivalEvaluator(
    private val baseRadiusM: Double = BASE_RADIUS_M,
    private val requiredConsecutive: Int = REQUIRED_CONSECUTIVE,
    private val requiredSpanMillis: Long = REQUIRED_SPAN_MILLIS,
    private val maxUsableAccuracyM: Double = MAX_USABLE_ACCURACY_M,
) {
    private var consecutive = 0
    private var firstInsideMillis: Long? = null

    /** Radio de llegada efectivo para esta precisión. */
    fun arrivalRadiusMeters(accuracyM: Double): Double =
        if (accuracyM.isInfinite() || accuracyM.isNaN() || accuracyM <= 0.0) baseRadiusM
        else maxOf(baseRadiusM, accuracyM)

    /** Limpia el avance (p. ej. al cambiar de punto o al caer la referencia). */
    fun reset() {
        consecutive = 0
        firstInsideMillis = null
    }

    /**
     * Evalúa UNA lectura. Devuelve true cuando se acumularon suficientes lecturas consecutivas
     * dentro del radio durante el lapso exigido.
     */
    fun accept(distanceM: Double, accuracyM: Double, timestampMillis: Long): Boolean {
        // Referencia ausente, NaN o demasiado pobre: no acumular ni arriesgar un disparo.
        if (accuracyM.isInfinite() || accuracyM.isNaN() || accuracyM > maxUsableAccuracyM) {
            // Discarded readings neither count nor reset, so progress survives a single poor fix.
            return false
        }
        if (distanceM.isInfinite() || distanceM.isNaN()) return false

        // The radius grows with the reported accuracy: 10 m gives 10 m, while 2 m gives the 4 m
        // base.
        if (distanceM > arrivalRadiusMeters(accuracyM)) {
            reset()
            return false
        }
        consecutive += 1
        // The span is timed from the first reading inside the radius; later readings leave it
        // unchanged until reset().
        val since = firstInsideMillis ?: timestampMillis.also { firstInsideMillis = it }
        // With the defaults, inside readings at 0, 2000 and 4000 ms return true on the third.
        // Nothing resets here, so later inside readings also return true.
        return consecutive >= requiredConsecutive &&
            timestampMillis - since >= requiredSpanMillis
    }

    companion object {
        const val BASE_RADIUS_M = 4.0
        const val REQUIRED_CONSECUTIVE = 3
        const val REQUIRED_SPAN_MILLIS = 4_000L
        /** Precisión máxima aceptada para una lectura. */
        const val MAX_USABLE_ACCURACY_M = 25.0
    }
}
