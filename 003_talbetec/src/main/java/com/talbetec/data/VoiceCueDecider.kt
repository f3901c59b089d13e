package com.talbetec.data

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Decide qué avisos de voz emitir y cuándo, dada cada lectura de navegación.
 * Mantiene el estado de lo ya anunciado (último umbral cruzado, si se llegó).
 *
 * Reglas, en orden de prioridad:
 * 1. Llegada: al primer `arrived`, una sola vez.
 * 2. Inicio: el primer cálculo de cada navegación nueva.
 * 3. Corrección: si la lectura está fuera de rumbo y hay desviación, de inmediato,
 *    sin esperar el silencio mínimo.
 * 4. Progreso: tras el silencio mínimo ([minIntervalMillis]), al cruzar un umbral de
 *    distancia nuevo ([DISTANCE_THRESHOLDS_M]), o si el rumbo cambia al menos
 *    [BEARING_CHANGE_DEG].
 */
class VoiceCueDecider(
    private val thresholdsM: List<Double> = DISTANCE_THRESHOLDS_M
) {
    private var started: Boolean = false
    private var lastSpokenMillis: Long = 0
    private var lastSpokenBearing: Double? = null
    private var lastThresholdCrossed: Double? = null
    private var announcedArrival: Boolean = false

    /**
     * Call between navigations; otherwise no start cue and no second arrival cue.
     */
    fun reset() {
        started = false
        lastSpokenMillis = 0
        lastSpokenBearing = null
        lastThresholdCrossed = null
        announcedArrival = false
    }

    /** Intervalo mínimo de silencio según lo lejos que está el destino: más cerca=más frecuente. */
    fun minIntervalMillis(distanceM: Double): Long = when {
        // Example: 80 m gives 12 s of silence; over 500 m, 45 s.
        distanceM <= 25.0 -> 5_000L
        distanceM <= 100.0 -> 12_000L
        distanceM <= 500.0 -> 25_000L
        else -> 45_000L
    }

    fun decide(
        reading: NavigationReading,
        offCourseNow: Boolean,
        nowMillis: Long
    ): NavigationCue? {
        // Checked first, so arrival wins even on the first reading; after that, arrived readings
        // stay silent until reset().
        if (reading.arrived) {
            if (announcedArrival) return null
            announcedArrival = true
            lastSpokenMillis = nowMillis
            return NavigationCue(
                kind = NavigationCueKind.LLEGADA,
                text = "Punto alcanzado."
            )
        }

        val bearingRounded = reading.bearingDeg.roundToInt()
        val distanceText = formatDistance(reading.distanceM)

        if (!started) {
            started = true
            lastSpokenMillis = nowMillis
            lastSpokenBearing = reading.bearingDeg
            // Beyond the last threshold nothing matches, so this stays null.
            lastThresholdCrossed = thresholdsM.firstOrNull { reading.distanceM <= it }
            return NavigationCue(
                kind = NavigationCueKind.INICIO,
                text = "Navega con rumbo $bearingRounded grados a $distanceText."
            )
        }

        // Bypasses the silence gate but restarts its clock and the reference bearing.
        if (offCourseNow && reading.deviationDeg != null) {
            val deviation = reading.deviationDeg
            lastSpokenMillis = nowMillis
            lastSpokenBearing = reading.bearingDeg
            val side = if (deviation > 0) "derecha" else "izquierda"
            return NavigationCue(
                kind = NavigationCueKind.CORRECCION,
                text = "Corrige ${kotlin.math.abs(deviation).roundToInt()} grados hacia la $side. " +
                    "Nuevo rumbo: $bearingRounded grados."
            )
        }

        // Only threshold and bearing cues wait for this gate.
        if (nowMillis - lastSpokenMillis < minIntervalMillis(reading.distanceM)) return null

        // First match in list order; with the ascending default, 150 m gives 200.0 and over 500 m
        // gives null.
        val crossed = thresholdsM.firstOrNull { reading.distanceM <= it }
        // A repeat of the last announced threshold stays silent.
        if (crossed != null && crossed != lastThresholdCrossed) {
            lastThresholdCrossed = crossed
            lastSpokenMillis = nowMillis
            lastSpokenBearing = reading.bearingDeg
            // At 20 m or closer the text drops the bearing.
            val kind = if (crossed <= APPROACH_THRESHOLD_M) NavigationCueKind.APROXIMACION else NavigationCueKind.PROGRESO
            return NavigationCue(
                kind = kind,
                text = when (kind) {
                    NavigationCueKind.APROXIMACION -> "Destino a $distanceText."
                    else -> "Continua con rumbo $bearingRounded grados. Distancia al punto: $distanceText."
                }
            )
        }

        val previousBearing = lastSpokenBearing
        // Measured from the last spoken bearing, not the last reading, so slow drift adds up to a
        // cue.
        if (previousBearing != null && abs(signedAngleDifference(previousBearing, reading.bearingDeg)) >= BEARING_CHANGE_DEG) {
            lastSpokenBearing = reading.bearingDeg
            lastSpokenMillis = nowMillis
            return NavigationCue(
                kind = NavigationCueKind.PROGRESO,
                text = "Nuevo rumbo: $bearingRounded grados. Destino a $distanceText."
            )
        }

        return null
    }

    companion object {
        val DISTANCE_THRESHOLDS_M = listOf(10.0, 20.0, 50.0, 100.0, 200.0, 500.0)
        const val APPROACH_THRESHOLD_M = 20.0
        const val BEARING_CHANGE_DEG = 25.0
    }
}
