package com.talbetec.data

/**
 * Detecta sostenidamente que el medidor se ha apartado demasiado del rumbo
 * objetivo, con histéresis y varias muestras consecutivas para que el aviso no
 * vibre por una lectura aislada.
 */
class DeviationDetector(
    private val enterThresholdDeg: Double = ENTER_THRESHOLD_DEG,
    private val exitThresholdDeg: Double = EXIT_THRESHOLD_DEG,
    private val requiredConsecutive: Int = REQUIRED_CONSECUTIVE
) {
    private var consecutive = 0
    private var offCourse = false

    /** Vuelve al estado inicial. */
    fun reset() {
        consecutive = 0
        offCourse = false
    }

    /** Devuelve true solo cuando conviene mostrar el aviso en esta muestra. */
    fun update(deviationDeg: Double?): Boolean {
        // A null, NaN or infinite reading only breaks the run of consecutive samples. It does not
        // change offCourse, so an active warning stays active through bad readings.
        if (deviationDeg == null || deviationDeg.isInfinite() || deviationDeg.isNaN()) {
            consecutive = 0
            return false
        }
        val magnitude = kotlin.math.abs(deviationDeg)
        // Hysteresis: once a warning has fired, no further warning fires until the magnitude drops
        // below the exit threshold (15° by default).
        if (offCourse) {
            if (magnitude < exitThresholdDeg) {
                offCourse = false
                consecutive = 0
            }
            return false
        }
        if (magnitude < enterThresholdDeg) {
            consecutive = 0
            return false
        }
        consecutive += 1
        // With the defaults, three consecutive readings of 35° or more fire a single warning, and
        // the fourth stays silent.
        if (consecutive >= requiredConsecutive) {
            offCourse = true
            consecutive = 0
            return true
        }
        return false
    }

    companion object {
        const val ENTER_THRESHOLD_DEG = 35.0
        const val EXIT_THRESHOLD_DEG = 15.0
        const val REQUIRED_CONSECUTIVE = 3
    }
}
