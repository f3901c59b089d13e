package com.talbetec.data

import com.talbetec.ui.Idioma
import kotlin.math.abs

/**
 * Keeps state between calls, so readings must arrive in time order. reset() brings back the
 * first-reading state, and the next decide then speaks INICIO.
 */
class VoiceCueDecider(
    private val thresholdsM: List<Double> = DISTANCE_THRESHOLDS_M,
    idioma: Idioma = Idioma.ES
) {
    private val frases = FrasesDeNavegacion(idioma)
    private var started: Boolean = false
    private var lastSpokenMillis: Long = 0L
    private var lastSpokenBearing: Double? = null
    private var lowestAnnounced: Double? = null
    private var announcedArrival: Boolean = false
    private var lastWeakSignalMillis: Long? = null

    companion object {
        const val RECORDATORIO_MS: Long = 180_000L
        const val BEARING_CHANGE_DEG: Double = 25.0
        val DISTANCE_THRESHOLDS_M: List<Double> =
            listOf(10.0, 20.0, 50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0)
        const val APPROACH_THRESHOLD_M: Double = 20.0
        const val INTERVALO_SENAL_DEBIL_MS: Long = 180_000L
        /** Precisión mínima (m) a partir de la cual la señal puede considerarse débil. */
        const val SENAL_DEBIL_MINIMA_M: Double = 10.0
        /** Una señal se considera débil cuando el error llega a la mitad de la distancia. */
        const val SENAL_DEBIL_FRACCION: Double = 0.5
        /** Al alejarse así de lo avisado se rearma la cuenta hacia cualquier marca. */
        const val REARME_AL_ALEJARSE: Double = 1.5
        /** A partir de esta desviación (grados) se pide dar la vuelta en lugar de corregir. */
        const val VUELTA_GRADOS: Double = 135.0
    }

    fun reset() {
        started = false
        lastSpokenMillis = 0L
        lastSpokenBearing = null
        lowestAnnounced = null
        announcedArrival = false
        lastWeakSignalMillis = null
    }

    fun minIntervalMillis(distanceM: Double): Long = when {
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
        // Arrival outranks every other cue and skips the minimum interval. It is spoken once until
        // reset.
        if (reading.arrived) {
            if (announcedArrival) return null
            announcedArrival = true
            lastSpokenMillis = nowMillis
            return NavigationCue(NavigationCueKind.LLEGADA, frases.llegada(GpsPrecision.epe(reading.accuracyM)))
        }
        if (!started) {
            started = true
            // Seeds the marks already passed. Starting at 430 m marks 500, so the next mark
            // announced is 200. Beyond 5000 m this is null.
            lowestAnnounced = thresholdsM.firstOrNull { reading.distanceM <= it }
            return dicho(nowMillis, reading, NavigationCueKind.INICIO,
                frases.inicio(reading.distanceM, reading.bearingDeg, relativo(reading)))
        }
        // Off-course cues skip the minimum interval, so they repeat on every reading while off
        // course. A null deviation falls through to the normal checks.
        if (offCourseNow) {
            val deviation = reading.deviationDeg
            if (deviation != null) {
                return if (abs(deviation) >= VUELTA_GRADOS) {
                    dicho(nowMillis, reading, NavigationCueKind.VUELTA, frases.vuelta())
                } else {
                    dicho(nowMillis, reading, NavigationCueKind.CORRECCION,
                        frases.correccion(deviation))
                }
            }
        }
        val silence = nowMillis - lastSpokenMillis
        // At 80 m, nothing more is said within 12 s of the last cue, including weak-signal
        // warnings.
        if (silence < minIntervalMillis(reading.distanceM)) return null

        // Si el GPS no alcanza al objetivo, se avisa como mucho una vez por intervalo.
        if (senalNoAlcanza(reading)) {
            val ultimo = lastWeakSignalMillis
            // Example: 25 m accuracy at 40 m away is weak, because 25 ≥ 10 and 25 ≥ 40 × 0.5.
            if (ultimo == null || nowMillis - ultimo >= INTERVALO_SENAL_DEBIL_MS) {
                lastWeakSignalMillis = nowMillis
                return dicho(nowMillis, reading, NavigationCueKind.SENAL_DEBIL, frases.senalDebil(reading.accuracyM))
            }
        }

        val candidate = thresholdsM.firstOrNull { reading.distanceM <= it }
        // Rearme: hay que alejarse claramente (no por jitter) para volver a anunciar esa marca.
        lowestAnnounced?.let { bajo ->
            if (reading.distanceM > bajo * REARME_AL_ALEJARSE) {
                lowestAnnounced = thresholdsM.firstOrNull { reading.distanceM <= it }
            }
        }
        // Only a strictly smaller mark is spoken, so each mark sounds once per approach.
        if (candidate != null && (lowestAnnounced == null || candidate < lowestAnnounced!!)) {
            lowestAnnounced = candidate
            return if (candidate <= APPROACH_THRESHOLD_M) {
                dicho(nowMillis, reading, NavigationCueKind.APROXIMACION,
                    frases.aproximacion(reading.distanceM, relativo(reading)))
            } else {
                dicho(nowMillis, reading, NavigationCueKind.PROGRESO,
                    frases.progreso(reading.distanceM, reading.bearingDeg, relativo(reading),
                        reading.llegadaSegundos))
            }
        }
        val lastBearing = lastSpokenBearing
        // Measured against the bearing of the last cue of any kind. Arrival never sets it.
        if (lastBearing != null &&
            abs(signedAngleDifference(lastBearing, reading.bearingDeg)) >= BEARING_CHANGE_DEG
        ) {
            return dicho(nowMillis, reading, NavigationCueKind.PROGRESO,
                frases.nuevoRumbo(reading.distanceM, reading.bearingDeg, relativo(reading)))
        }
        // Silencio largo + marchando => recordatorio breve.
        if (silence >= RECORDATORIO_MS && enMarcha(reading)) {
            return dicho(nowMillis, reading, NavigationCueKind.PROGRESO,
                frases.progreso(reading.distanceM, reading.bearingDeg, relativo(reading),
                    reading.llegadaSegundos))
        }
        return null
    }

    /** Registra el momento y el rumbo de lo dicho y crea el aviso. */
    private fun dicho(
        nowMillis: Long, reading: NavigationReading, kind: NavigationCueKind, texto: String
    ): NavigationCue {
        // Every cue restarts the silence interval and becomes the reference bearing.
        lastSpokenMillis = nowMillis
        lastSpokenBearing = reading.bearingDeg
        return NavigationCue(kind, texto)
    }

    /** El giro solo se nombra si hay fuente de rumbo y la desviación es finita. */
    private fun relativo(reading: NavigationReading): Double? =
        reading.deviationDeg
            ?.takeIf { reading.fuenteRumbo != FuenteDeRumbo.NINGUNA && it.isFinite() }

    private fun senalNoAlcanza(reading: NavigationReading): Boolean {
        val precision = reading.accuracyM
        return precision.isFinite() && precision >= SENAL_DEBIL_MINIMA_M &&
            precision >= reading.distanceM * SENAL_DEBIL_FRACCION
    }

    /** True si el rumbo viene de la marcha o la velocidad es de caminar o más. */
    private fun enMarcha(reading: NavigationReading): Boolean =
        reading.fuenteRumbo == FuenteDeRumbo.MARCHA ||
            (reading.velocidadMps ?: 0.0) >= 0.6

    /**
     * Resume el estado actual en el idioma activo (p. ej. al cambiar de idioma a
     * mitad de navegación). Cuenta como aviso dicho.
     */
    fun estado(reading: NavigationReading, nowMillis: Long): NavigationCue {
        // announcedArrival, lowestAnnounced and lastWeakSignalMillis stay unchanged, so decide may
        // still speak arrival or a mark afterwards.
        val texto = if (reading.arrived) {
            frases.llegada(GpsPrecision.epe(reading.accuracyM))
        } else {
            frases.progreso(reading.distanceM, reading.bearingDeg, relativo(reading),
                reading.llegadaSegundos) +
                (if (senalNoAlcanza(reading)) " " + frases.senalDebil(reading.accuracyM) else "")
        }
        return dicho(nowMillis, reading, NavigationCueKind.ESTADO, texto)
    }
}
