package com.talbetec.data

import com.talbetec.ui.Idioma

// Motor de navegación: arrival + deviation + voice cues + phase state.
class NavigationSession(
    val destinationLabel: String,
    val destination: GeoPoint,
    // Idioma de los avisos de voz de la sesión. Español por defecto.
    idioma: Idioma = Idioma.ES,
    private val arrival: ArrivalEvaluator = ArrivalEvaluator(),
    private val deviation: DeviationDetector = DeviationDetector(),
    private val voice: VoiceCueDecider = VoiceCueDecider(idioma = idioma),
) {
    companion object {
        const val DEVIATION_MIN_DISTANCE_M = 15.0
    }

    var phase = NavigationPhase.DESTINO_SELECCIONADO
        private set
    private var reachedOnce = false
    private val llegada = EstimadorDeLlegada()
    /**
     * This is null until the first update, so the first fix always counts as a source change and
     * resets the detector.
     */
    private var ultimaFuente: FuenteDeRumbo? = null
    var lastReading: NavigationReading? = null
        private set

    fun start() {
        phase = NavigationPhase.ACTIVA
        limpiar()
    }

    fun pause() {
        // Pause and resume act only from the matching phase. Any other phase is left unchanged.
        if (phase == NavigationPhase.ACTIVA) phase = NavigationPhase.PAUSADA
    }

    fun resume() {
        if (phase == NavigationPhase.PAUSADA) phase = NavigationPhase.ACTIVA
    }

    fun cancel() {
        phase = NavigationPhase.CANCELADA
        limpiar()
    }

    fun navigateAgain() {
        phase = NavigationPhase.ACTIVA
        limpiar()
    }

    /**
     * Clears all per-run state so a restarted or cancelled run inherits no arrival latch,
     * deviation history, voice timing or arrival estimate.
     */
    private fun limpiar() {
        arrival.reset()
        deviation.reset()
        voice.reset()
        llegada.reset()
        reachedOnce = false
        ultimaFuente = null
        lastReading = null
    }

    // Procesa una posición nueva y devuelve la lectura y el aviso de voz, o null
    // si la sesión no está activa ni alcanzada.
    fun update(
        fix: NavigationFix,
        headingDeg: Double? = null,
        // De dónde sale ese rumbo, con transparencia (MARCHA / BRUJULA / NINGUNA).
        fuente: FuenteDeRumbo = if (headingDeg != null) FuenteDeRumbo.BRUJULA else FuenteDeRumbo.NINGUNA,
        velocidadMps: Double? = null,
    ): NavigationUpdate? {
        // In ALCANZADO, updates keep flowing so the reading stays live after arrival. Paused,
        // cancelled or unstarted sessions return null.
        if (phase != NavigationPhase.ACTIVA && phase != NavigationPhase.ALCANZADO) return null

        val distance = RouteTools.distanceM(fix.point, destination)
        val bearing = RouteTools.bearing(fix.point, destination)
        val deviationDeg = headingDeg?.let { signedAngleDifference(it, bearing) }
        val t = fix.timestampMillis
        val llegadaSegundos = llegada.registrar(t, distance)

        // Si la fuente del rumbo cambió a mitad de navegación, se reinicia el
        // detector de desvío para no comparar rumbos de fuentes distintas.
        if (fuente != ultimaFuente) {
            deviation.reset()
            ultimaFuente = fuente
        }

        // Arrival latches once accepted. Later fixes report arrived even if the distance grows,
        // until limpiar clears reachedOnce.
        val arrived = if (reachedOnce) true else arrival.accept(distance, fix.accuracyM, t).also { reachedOnce = it }
        // Cerca del destino no se evalúa el desvío y se reinicia el detector.
        val offCourse = if (distance > DEVIATION_MIN_DISTANCE_M) {
            deviation.update(deviationDeg)
        } else {
            deviation.reset(); false
        }

        val reading = NavigationReading(
            distance, bearing, cardinalName(bearing), fix.accuracyM,
            headingDeg, deviationDeg, arrived, fuente, velocidadMps, llegadaSegundos,
        )
        lastReading = reading
        if (arrived) phase = NavigationPhase.ALCANZADO

        // El desvío solo se corrige por voz en modo marcha, donde el rumbo es el
        // del movimiento. Con brújula el desvío queda en la lectura, pero no se habla.
        val corrigePorVoz = offCourse && fuente == FuenteDeRumbo.MARCHA
        val cue = voice.decide(reading, corrigePorVoz, t)
        return NavigationUpdate(reading, cue)
    }

    /** Estado por voz a petición, a partir de la última lectura. */
    fun estadoHablado(nowMillis: Long): NavigationCue? =
        lastReading?.let { voice.estado(it, nowMillis) }
}
