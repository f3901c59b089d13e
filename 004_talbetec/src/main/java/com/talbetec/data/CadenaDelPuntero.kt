package com.talbetec.data

/**
 * La cadena del punto vivo: de las lecturas crudas saca lo que se enseña en el
 * mapa, la posición y el radio.
 *
 * El orden es: filtro de posición, promedio de parada, estimador de precisión,
 * radio suavizado y coherencia del puntero contra la última posición emitida.
 * Entre fijas, la estima por pasos avanza el punto.
 */
class CadenaDelPuntero {

    /** La estima por pasos, que avanza la posición entre fijas. */
    val estima = EstimaPorPasos()

    /** El último rechazo del filtro de posición. */
    val ultimoRechazo: RechazoDeLectura? get() = filtro.ultimoRechazo

    private val filtro = FiltroDePosicion()
    private val accuracyEstimator = StabilizedAccuracyEstimator()
    private val stationaryEstimator = StationaryGpsEstimator()
    private val movimiento = DeteccionDeMovimiento()
    private val radioSuavizado = RadioSuavizado()
    private val coherencia = CoherenciaDelPuntero.Memoria()

    private var ultimaPrecisionCruda = Double.NaN
    private var ultimoRadioM = Double.NaN

    /** La hora monotónica de la última lectura procesada; un salto atrás o un silencio largo reinician la cadena. */
    private var lastProcessedMono = Long.MIN_VALUE

    // La última posición emitida, de la que parte la coherencia de la siguiente; el reset la borra.
    private var lastEmittedLat: Double? = null
    private var lastEmittedLon: Double? = null
    private var lastEmittedMono = Long.MIN_VALUE
    private var veniaDeLecturaVieja = false

    /**
     * lastProcessedMono and the step estimator survive a reset, so the session gap check keeps
     * working afterwards.
     */
    @Synchronized
    fun reset() {
        filtro.reset()
        accuracyEstimator.reset()
        stationaryEstimator.reset()
        movimiento.reset()
        radioSuavizado.reset()
        coherencia.reset()
        lastEmittedLat = null
        lastEmittedLon = null
        lastEmittedMono = Long.MIN_VALUE
        veniaDeLecturaVieja = false
        ultimaPrecisionCruda = Double.NaN
        ultimoRadioM = Double.NaN
    }

    /**
     * Metemos una lectura y sacamos, si el filtro la acepta, lo que se pone en el mapa.
     *
     * [horaDeMuestraMs] es la hora de la muestra que usan el promedio de parada y el
     * estimador de precisión.
     */
    @Synchronized
    fun procesar(
        lectura: LecturaDePosicion,
        aparato: EstadoDelAparato,
        horaDeMuestraMs: Long = lectura.ahoraMonoMs,
        rumboTelefonoGrados: Double? = null,
        cadenciaHz: Double = 0.0,
    ): Resultado? {
        val ahoraMono = lectura.ahoraMonoMs

        // Un silencio largo o un reloj que vuelve atrás empiezan otra sesión.
        if (lastProcessedMono != Long.MIN_VALUE) {
            val gap = ahoraMono - lastProcessedMono
            // reset() is also synchronized. JVM monitors are reentrant, so calling it here under
            // the same lock does not block.
            if (gap > SILENCIO_DE_SESION_MS || ahoraMono < lastProcessedMono) {
                reset()
            }
        }
        lastProcessedMono = ahoraMono

        // lastProcessedMono is already updated at this point, so a rejected reading still keeps
        // the session alive for the gap check.
        val filtrada = filtro.procesar(lectura, aparato) ?: return null

        // A missing, infinite, zero or negative accuracy becomes 30 m.
        val precisionCruda = (lectura.precisionM ?: Double.POSITIVE_INFINITY)
            .takeIf { it.isFinite() && it > 0 } ?: 30.0
        ultimaPrecisionCruda = precisionCruda

        // Learning runs on every accepted reading, before any reset below, and this class never
        // resets the step estimator.
        estima.aprender(
            precisionCruda,
            lectura.velocidadMps,
            lectura.rumboDeMarchaGrados,
            rumboTelefonoGrados,
            cadenciaHz,
            lectura.dudaDelRumboDeMarchaGrados,
        )

        // Si el filtro se reinició, se olvida lo que dependía de la posición anterior.
        val tMuestra = horaDeMuestraMs
        // Only state that depends on the previous position is cleared. The filter itself, movement
        // detection and the step estimator keep theirs.
        if (filtrada.reinicio) {
            stationaryEstimator.reset()
            accuracyEstimator.reset()
            radioSuavizado.reset()
            coherencia.reset()
            lastEmittedLat = null
            lastEmittedLon = null
            lastEmittedMono = Long.MIN_VALUE
        }

        // Al dejar de arrancar con una lectura vieja, el radio empieza de cero.
        if (veniaDeLecturaVieja && !filtrada.arranqueConLecturaVieja) {
            radioSuavizado.reset()
            accuracyEstimator.reset()
        }
        veniaDeLecturaVieja = filtrada.arranqueConLecturaVieja

        // Solo estas fuentes pueden alimentar el promedio de parada.
        val esObservacionDeParada =
            lectura.fuente == FuenteDeLectura.GPS ||
                lectura.fuente == FuenteDeLectura.FUSIONADO ||
                lectura.fuente == FuenteDeLectura.DESCONOCIDA

        val promedio = stationaryEstimator.update(
            filtrada.lat,
            filtrada.lon,
            precisionCruda,
            filtrada.estable && esObservacionDeParada,
            tMuestra,
            movimiento.actualizar(
                // Al caminar se supone al menos una velocidad mínima.
                if (aparato == EstadoDelAparato.CAMINA) {
                    // A walking reading with no speed, or with 0.3 m/s, is treated as 0.7 m/s.
                    maxOf(lectura.velocidadMps ?: 0.0, VELOCIDAD_DUDOSA_AL_CAMINAR_MPS)
                } else {
                    // Otherwise the GPS speed is used, then the filter's corroborated speed if it
                    // is positive. With neither, null is passed.
                    lectura.velocidadMps ?: filtrada.velocidadCorroboradaMps.takeIf { it > 0.0 }
                },
            ),
            lectura.lat,
            lectura.lon,
        )

        // El promedio solo se usa si queda cerca de la posición filtrada: a no más de su EPE,
        // y nunca menos de 2 m.
        val epePromedio = GpsPrecision.epe(filtrada.sigmaM)
        // Example: an EPE of 1.2 m gives a 2 m limit and 5 m gives 5 m. A non-finite EPE falls
        // back to 1 and then is raised to 2.
        val distanciaMaximaM = (epePromedio.takeIf { it.isFinite() && !it.isNaN() } ?: 1.0)
            .coerceAtLeast(2.0)
        val promedioCoherente = promedio?.takeIf {
            CoherenciaDelPuntero.distanciaMetros(
                it.lat, it.lon, filtrada.lat, filtrada.lon,
            ) <= distanciaMaximaM
        }
        // promedio is still returned in Resultado even when it lay too far away and the filtered
        // position is shown instead.
        val mostradaLat = promedioCoherente?.lat ?: filtrada.lat
        val mostradaLon = promedioCoherente?.lon ?: filtrada.lon
        val precisionInstantanea = if (promedioCoherente != null) {
            promedioCoherente.accuracyM
        } else {
            // Sin promedio, la precisión en vivo; si no es finita, la de la lectura cruda.
            val vivo = GpsPrecision.epeEnVivo(filtrada.sigmaM, precisionCruda)
            if (vivo.isFinite() && !vivo.isNaN()) vivo else GpsPrecision.epe(precisionCruda)
        }
        val accuracyMShownRaw = accuracyEstimator.update(
            precisionInstantanea,
            filtrada.estable,
            tMuestra,
        )
        val radioAntes = radioSuavizado.actualizar(accuracyMShownRaw)

        // The first emission after a reset gets 0 s, and a clock going backwards is clamped to 0.
        val segundosDesdeAnterior = if (lastEmittedMono == Long.MIN_VALUE) 0.0
        else ((ahoraMono - lastEmittedMono).coerceAtLeast(0L)).toDouble() / 1000.0
        val emision = CoherenciaDelPuntero.emitir(
            lastEmittedLat, lastEmittedLon,
            mostradaLat, mostradaLon,
            radioAntes,
            // La mayor entre la velocidad del GPS y la corroborada por el filtro.
            maxOf(lectura.velocidadMps ?: 0.0, filtrada.velocidadCorroboradaMps),
            segundosDesdeAnterior,
            coherencia,
        )
        // The coherence output is stored rather than the candidate position, so the next emission
        // starts from what was actually drawn.
        lastEmittedLat = emision.lat
        lastEmittedLon = emision.lon
        lastEmittedMono = ahoraMono
        ultimoRadioM = emision.radioM

        return Resultado(
            lat = emision.lat,
            lon = emision.lon,
            radioM = emision.radioM,
            filtrada = filtrada,
            promedio = promedio,
        )
    }

    /**
     * Avanza el punto con la estima por pasos, entre fijas. Devuelve null si el paso no da
     * desplazamiento o el filtro no lo acepta. El radio no baja del último emitido.
     */
    @Synchronized
    fun avanzarPorPasos(
        rumboTelefonoGrados: Double?,
        dudaDelRumboGrados: Double?,
        brujulaPerturbada: Boolean,
        ahoraMonoMs: Long,
    ): Resultado? {
        // The filter is told of the step before the estimator is asked, so it hears of it even
        // when no displacement results.
        filtro.pasoDetectado(ahoraMonoMs)
        val paso = estima.paso(rumboTelefonoGrados, dudaDelRumboGrados, brujulaPerturbada) ?: return null
        val salida = filtro.avanzarPorPasos(paso, ahoraMonoMs) ?: return null

        // Al andar no hay parada que promediar.
        stationaryEstimator.reset()

        // Before any reading is accepted, ultimaPrecisionCruda is NaN. If the live EPE is not
        // finite, the EPE of the filter sigma alone is used.
        val porFiltro = GpsPrecision.epeEnVivo(salida.sigmaM, ultimaPrecisionCruda)
            .takeIf { it.isFinite() && !it.isNaN() }
            ?: GpsPrecision.epe(salida.sigmaM)
        // Across consecutive steps the input radius never drops below the last emitted one. For
        // example, 4 m emitted and 3 m from the filter give 4 m.
        val radio = if (ultimoRadioM.isFinite() && !ultimoRadioM.isNaN()) {
            maxOf(ultimoRadioM, porFiltro)
        } else {
            porFiltro
        }

        val segundosDesdeAnterior = if (lastEmittedMono == Long.MIN_VALUE) 0.0
        else ((ahoraMonoMs - lastEmittedMono).coerceAtLeast(0L)).toDouble() / 1000.0
        val emision = CoherenciaDelPuntero.emitir(
            lastEmittedLat, lastEmittedLon,
            salida.lat, salida.lon,
            radio,
            salida.velocidadCorroboradaMps, // la velocidad corroborada por el filtro
            segundosDesdeAnterior,
            coherencia,
        )
        lastEmittedLat = emision.lat
        lastEmittedLon = emision.lon
        lastEmittedMono = ahoraMonoMs
        ultimoRadioM = emision.radioM
        return Resultado(
            lat = emision.lat,
            lon = emision.lon,
            radioM = emision.radioM,
            filtrada = salida,
            promedio = null,
        )
    }

    data class Resultado(
        val lat: Double,
        val lon: Double,
        /** El radio que se muestra. */
        val radioM: Double,
        val filtrada: SalidaDelFiltro,
        /** El resultado del promedio de parada, si lo hubo; null al avanzar por pasos. */
        val promedio: StationaryGpsResult?,
    )

    companion object {
        /** Un silencio entre lecturas más largo que este reinicia la cadena. */
        const val SILENCIO_DE_SESION_MS = 60_000L

        /** La velocidad mínima que se supone al caminar para la detección de movimiento. */
        private const val VELOCIDAD_DUDOSA_AL_CAMINAR_MPS = 0.7
    }
}
