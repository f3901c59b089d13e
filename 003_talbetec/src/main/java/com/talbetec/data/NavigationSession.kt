package com.talbetec.data

/**
 * Máquina de estados de la navegación activa. Recibe el destino, las muestras de
 * GPS y el rumbo de brújula, y devuelve la lectura vigente más el cue de voz que
 * corresponde decir en ese instante.
 */
class NavigationSession(
    val destinationLabel: String,
    val destination: GeoPoint,
    private val arrival: ArrivalEvaluator = ArrivalEvaluator(),
    private val deviation: DeviationDetector = DeviationDetector(),
    private val voice: VoiceCueDecider = VoiceCueDecider()
) {
    var phase: NavigationPhase = NavigationPhase.DESTINO_SELECCIONADO
        private set
    private var reachedOnce = false

    fun start() {
        phase = NavigationPhase.ACTIVA
        // Every restart clears all three helpers and the arrival latch, so a new run inherits no
        // arrival, alert or cue state.
        arrival.reset(); deviation.reset(); voice.reset()
        reachedOnce = false
    }

    fun pause() {
        // Only an active session can pause; ALCANZADO ignores this.
        if (phase == NavigationPhase.ACTIVA) phase = NavigationPhase.PAUSADA
    }

    fun resume() {
        if (phase == NavigationPhase.PAUSADA) phase = NavigationPhase.ACTIVA
    }

    fun cancel() {
        phase = NavigationPhase.CANCELADA
        arrival.reset(); deviation.reset(); voice.reset(); reachedOnce = false
    }

    fun navigateAgain() {
        phase = NavigationPhase.ACTIVA
        arrival.reset(); deviation.reset(); voice.reset(); reachedOnce = false
    }

    /**
     * Procesa una muestra de GPS (y rumbo de brújula si hay). Devuelve null cuando
     * la sesión no está navegando. La desviación solo se evalúa lejos del destino.
     */
    fun update(fix: NavigationFix, headingDeg: Double? = null): NavigationUpdate? {
        // Readings keep flowing after arrival (ALCANZADO); only DESTINO_SELECCIONADO, PAUSADA and
        // CANCELADA yield null.
        if (phase != NavigationPhase.ACTIVA && phase != NavigationPhase.ALCANZADO) return null

        val distance = RouteTools.distanceM(fix.point, destination)
        val bearing = RouteTools.bearing(fix.point, destination)
        val deviationDeg = headingDeg?.let { signedAngleDifference(it, bearing) }

        val nearDestination = distance <= DEVIATION_MIN_DISTANCE_M
        // Arrival latches: once reachedOnce is set, arrival.accept is no longer called, so the
        // reading stays arrived even if the distance grows again.
        val arrivedNow = reachedOnce || arrival.accept(distance, fix.accuracyM, fix.timestampMillis)
            .also { if (it) reachedOnce = true }

        // Within 15 m the detector is reset on every sample, so leaving that radius starts a fresh
        // deviation evaluation instead of reusing older state.
        val corridorAlert = if (nearDestination) {
            deviation.reset()
            false
        } else {
            deviation.update(deviationDeg)
        }

        val reading = NavigationReading(
            distanceM = distance,
            bearingDeg = bearing,
            cardinal = cardinalName(bearing),
            accuracyM = fix.accuracyM,
            headingDeg = headingDeg,
            deviationDeg = deviationDeg,
            arrived = arrivedNow
        )

        if (arrivedNow) phase = NavigationPhase.ALCANZADO

        val cue = voice.decide(reading, corridorAlert, fix.timestampMillis)
        return NavigationUpdate(reading, cue)
    }

    companion object {
        /** Distancia al destino por debajo de la cual no se evalúa la desviación. */
        const val DEVIATION_MIN_DISTANCE_M = 15.0
    }
}
