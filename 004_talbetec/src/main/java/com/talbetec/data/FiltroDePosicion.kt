package com.talbetec.data

import kotlin.Pair
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Distancia en metros entre dos puntos. Se proyecta a metros con los radios de
 * curvatura del elipsoide WGS84 en la latitud media.
 */
fun distanciaGeodesicaM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val a = 6_378_137.0 // semieje mayor
    val e2 = 0.00669437999014 // primera excentricidad al cuadrado
    // Both radii are taken at the mean latitude, so one scale is applied to the whole segment.
    val fi = Math.toRadians((lat1 + lat2) / 2.0)
    val s = Math.sin(fi)
    val w = sqrt(1.0 - e2 * s * s)
    val m = a * (1.0 - e2) / (w * w * w) // radio de curvatura meridiano
    val n = a / w                         // gran normal (paralelo)
    val dN = Math.toRadians(lat2 - lat1) * m
    // East-west uses the prime-vertical radius times cos(latitude). One degree of longitude is
    // about 111.3 km at the equator and roughly half that at 60°.
    val dE = Math.toRadians(lon2 - lon1) * n * cos(fi)
    return hypot(dE, dN)
}

/**
 * Metros por grado de latitud y longitud en una latitud dada.
 */
fun metrosPorGrado(latGrados: Double): Pair<Double, Double> {
    val a = 6_378_137.0
    val e2 = 0.00669437999014
    val fi = Math.toRadians(latGrados)
    val s = Math.sin(fi)
    val w = sqrt(1.0 - e2 * s * s)
    val m = a * (1.0 - e2) / (w * w * w)
    val n = a / w
    // The first value is metres per degree of latitude and the second is metres per degree of
    // longitude.
    return Pair(Math.toRadians(1.0) * m, Math.toRadians(1.0) * n * cos(fi))
}

/**
 * Filtro de posición KALMAN sobre el destello crudo del GPS.
 *
 * Trabaja solo con varianza de error: suaviza el ruido sin modelar velocidad constante.
 *
 * Defensa contra el delirio del GPS:
 *  - compuerta por varianza para los saltos;
 *  - GpsJumpPolicy para rechazar lecturas de red o gruesas con satelital fresco;
 *  - relevo por consenso de lecturas lejanas.
 */
class FiltroDePosicion(
    private val processNoiseMps: Double = 5.0,
) {
    private var lat = 0.0
    private var lon = 0.0
    /**
     * Every path tests varianceM2 < 0 to know whether the filter is seeded.
     */
    private var varianceM2 = -1.0 // < 0 => sin estado aún
    private var lastTimeMs = 0L
    // Reloj monótono de la última muestra aceptada.
    private var lastElapsedMs = 0L
    /** Reloj monótono de la última lectura satelital. */
    private var lastGpsElapsed = 0L
    /** Hubo alguna lectura satelital desde el último [reset]. */
    private var hadSatellite = false
    // Ancla del salto lejano, para exigir que se repita antes de aceptarlo.
    private var jumpLat = 0.0
    private var jumpLon = 0.0
    private var jumpCount = 0
    private var jumpFirstElapsed = 0L
    private var speedMps = 0.0

    /** Consistencia entre la distancia a la estimación y la precisión declarada. */
    private val consistencia = ConsistenciaGps()
    /** Memoria que distingue el andar de verdad; se alimenta con el crudo. Ver [MovimientoSostenido]. */
    private val movimiento = MovimientoSostenido()
    private var rawLatPrevia = Double.NaN
    private var rawLonPrevia = Double.NaN
    /** Tiempo monótono del crudo previo. */
    private var rawElapsedPrevia = 0L

    /** Por qué se rechazó el último destello, o null si fue aceptado. [procesar] devuelve null en
     *  cada rechazo. */
    var ultimoRechazo: RechazoDeLectura? = null
        private set

    /** La estimación se sembró con una lectura de más de [LECTURA_VIEJA_MS] y aún no llegó una
     *  lectura fresca. */
    private var soloLecturaVieja = false

    /** Lecturas lejanas recientes, candidatas al relevo por consenso. Se vacían en [reset]. */
    private data class Lejana(val lat: Double, val lon: Double, val accM: Double, val monoMs: Long)
    private val lejanas = ArrayDeque<Lejana>()

    // ── Velocidad por pasos. Se alimenta desde [avanzarPorPasos] y se pone a cero con cada
    //    lectura aceptada.
    private var pasosDesdeLectura = 0
    private var recorridoPorPasosM = 0.0
    private var ultimoPasoMono = Long.MIN_VALUE
    /** Cuándo entró la última lectura aceptada, con su precisión. */
    private var ultimaLecturaMono = Long.MIN_VALUE
    private var ultimaPrecisionM = Double.NaN

    /** Cuándo entró la última lectura aceptada que no era repetida. */
    private var ultimaNuevaMono = Long.MIN_VALUE

    /** Último crudo aceptado por cada fuente, para reconocer lecturas repetidas por fuente. */
    private val ultimaCrudaPorFuente = HashMap<FuenteDeLectura, Pair<Double, Double>>()

    /** Coordenada dada por congelada en cada fuente: se rechaza mientras la fuente la siga repitiendo. */
    private val congeladaPorFuente = HashMap<FuenteDeLectura, Pair<Double, Double>>()
    /** El último paso detectado. */
    private var ultimoPasoDetectadoMono = Long.MIN_VALUE

    /** Pasos detectados desde el arranque. Se anota en cada fuente el valor al entrar una lectura
     *  nueva; la resta da los pasos dados desde entonces. */
    private var pasosContados = 0L
    private val pasosAlAparecerPorFuente = HashMap<FuenteDeLectura, Long>()

    // Pasos recibidos mientras no se aceptan; se aplican después si siguen siendo posteriores a la
    // última lectura nueva. Acotado a [PASOS_PENDIENTES_MAXIMOS].
    private val pasosPendientes = ArrayDeque<Pair<Long, EstimaPorPasos.Desplazamiento>>()

    /** Metros caminados desde la última lectura nueva. */
    private var recorridoSinNuevaM = 0.0

    /** Varianza en la última lectura nueva aceptada. */
    private var varianzaAlUltimaNueva = 0.0

    /** Reinicia el filtro. */
    @Synchronized
    fun reset() {
        varianceM2 = -1.0
        hadSatellite = false
        jumpCount = 0
        speedMps = 0.0
        consistencia.reset()
        movimiento.reiniciar()
        rawLatPrevia = Double.NaN
        rawLonPrevia = Double.NaN
        soloLecturaVieja = false
        lejanas.clear()
        pasosDesdeLectura = 0
        recorridoPorPasosM = 0.0
        ultimoPasoMono = Long.MIN_VALUE
        ultimaLecturaMono = Long.MIN_VALUE
        ultimaPrecisionM = Double.NaN
        ultimaNuevaMono = Long.MIN_VALUE
        ultimaCrudaPorFuente.clear()
        congeladaPorFuente.clear()
        ultimoPasoDetectadoMono = Long.MIN_VALUE
        pasosContados = 0L
        pasosAlAparecerPorFuente.clear()
        pasosPendientes.clear()
        recorridoSinNuevaM = 0.0
        varianzaAlUltimaNueva = 0.0
    }

    /**
     * Procesa un destello crudo. Devuelve la estimación suavizada, o `null` si la lectura se
     * descarta; el motivo queda en [ultimoRechazo].
     *
     * @param aparato condición física del aparato cuando llega la lectura. Por defecto
     *   [EstadoDelAparato.DESCONOCIDO].
     */
    @Synchronized
    fun procesar(raw: LecturaDePosicion, aparato: EstadoDelAparato = EstadoDelAparato.DESCONOCIDO): SalidaDelFiltro? {
        val salida = procesarSinAnotar(raw, aparato)
        if (salida != null) {
            ultimoRechazo = null
            val acc = raw.precisionM?.takeIf { it.isFinite() && it > 0.0 } ?: 30.0
            ultimaLecturaMono = raw.ahoraMonoMs
            ultimaPrecisionM = acc
            // Solo una lectura nueva (no repetida) reinicia la cuenta de pasos de su fuente y la deriva.
            val esNueva = !esRepetida(raw)
            if (esNueva) {
                pasosAlAparecerPorFuente[raw.fuente] = pasosContados
                ultimaNuevaMono = raw.ahoraMonoMs
                recorridoSinNuevaM = 0.0
                varianzaAlUltimaNueva = varianceM2
                pasosPendientes.clear()
            }
            ultimaCrudaPorFuente[raw.fuente] = raw.lat to raw.lon
            pasosDesdeLectura = 0
            recorridoPorPasosM = 0.0
        }
        // Rejected paths can double the variance (INFLAR, unconfirmed jumps), so the cap is
        // applied on every call, not just on acceptance. It keeps sigma at or below 1000 m.
        if (varianceM2 > VARIANZA_MAXIMA_M2) varianceM2 = VARIANZA_MAXIMA_M2
        return salida
    }

    /** Registra el motivo del rechazo y devuelve null. */
    private fun rechazar(motivo: RechazoDeLectura): SalidaDelFiltro? {
        ultimoRechazo = motivo
        return null
    }

    private fun procesarSinAnotar(raw: LecturaDePosicion, aparato: EstadoDelAparato): SalidaDelFiltro? {
        // Coordenada no finita o fuera de rango no toca el estado.
        if (!raw.lat.isFinite() || !raw.lon.isFinite()) return rechazar(RechazoDeLectura.COORDENADA_INVALIDA)
        if (raw.lat < -90.0 || raw.lat > 90.0 || raw.lon < -180.0 || raw.lon > 180.0)
            return rechazar(RechazoDeLectura.COORDENADA_INVALIDA)
        // Same default 30 m as in procesar, and the two must stay equal.
        val acc = (raw.precisionM?.takeIf { it.isFinite() && it > 0.0 } ?: 30.0)
        val ahoraWallMs = raw.ahoraParedMs
        // Hora del fix; sin ella, la de pared.
        val nowFixMs = if (raw.horaDelFixMs > 0L) raw.horaDelFixMs else ahoraWallMs
        // Edad del destello en el reloj de pared.
        val edadMs = if (raw.horaDelFixMs > 0L) ahoraWallMs - raw.horaDelFixMs else 0L

        // Sin estimación previa se admite una lectura más vieja que en marcha.
        val sinRuedaPrevia = varianceM2 < 0.0
        val antiguedadMaxMs = if (sinRuedaPrevia) ARRANQUE_MAX_ANTIGUEDAD_MS else EN_MARCHA_MAX_ANTIGUEDAD_MS
        // Tolerates up to 15 s of future time for clock skew between fix time and wall time.
        if (raw.horaDelFixMs > 0L && (edadMs > antiguedadMaxMs || edadMs < -15_000L)) {
            return rechazar(RechazoDeLectura.ANTIGUA_O_FUTURA)
        }
        // Un destello inservible (precisión > 300 m) no merece construir sobre él.
        if (acc > 300.0) return rechazar(RechazoDeLectura.PRECISION_INSERVIBLE)
        val nowMono = raw.ahoraMonoMs

        // GPS, o fusionada/desconocida con precisión satelital.
        val esGps = raw.fuente == FuenteDeLectura.GPS
        val esSatelital = esGps ||
            (raw.fuente == FuenteDeLectura.FUSIONADO || raw.fuente == FuenteDeLectura.DESCONOCIDA) && acc <= 30.0
        if (esSatelital) {
            // The satellite clock is refreshed before the policy checks. A satellite reading
            // rejected later still counts as fresh for judging network or coarse readings.
            lastGpsElapsed = nowMono
            hadSatellite = true
        }
        val desdeSatelital = nowMono - lastGpsElapsed
        val soloRed = raw.fuente == FuenteDeLectura.RED || raw.fuente == FuenteDeLectura.PASIVO
        if (soloRed && !GpsJumpPolicy.aceptaLecturaDeRed(hadSatellite, desdeSatelital)) {
            return rechazar(RechazoDeLectura.RED_CON_SATELITAL_FRESCO)
        }
        if (!esSatelital && !GpsJumpPolicy.aceptaLecturaGruesa(acc, hadSatellite, desdeSatelital)) {
            return rechazar(RechazoDeLectura.GRUESA_CON_SATELITAL_FRESCO)
        }

        // Primera lectura: sembrar.
        if (varianceM2 < 0.0) {
            lat = raw.lat; lon = raw.lon
            // La varianza de siembra crece con la antigüedad de la lectura.
            varianceM2 = varianzaInicialPorAntiguedad(acc, edadMs / 1000.0)
            lastTimeMs = nowFixMs; lastElapsedMs = nowMono
            soloLecturaVieja = edadMs > LECTURA_VIEJA_MS
            return salida(false)
        }
        // Any reading fresh enough to get here clears the flag, even if it is rejected afterwards.
        if (edadMs <= LECTURA_VIEJA_MS) soloLecturaVieja = false
        // 500 ms of slack for slightly out-of-order fixes.
        if (nowFixMs < lastTimeMs - 500L) return rechazar(RechazoDeLectura.DESORDENADA)

        // La congelada se olvida si la fuente se movió o si hace rato que no hay pasos.
        val congelada = congeladaPorFuente[raw.fuente]
        // Forgotten if the source moved at least 5 cm or there was no step in 60 s.
        if (congelada != null && (distanciaGeodesicaM(congelada.first, congelada.second, raw.lat, raw.lon) >=
                LECTURA_REPETIDA_M || !huboPasoEn(nowMono, CONGELADA_VIGENTE_MS))
        ) {
            congeladaPorFuente.remove(raw.fuente)
        }
        // Lectura repetida mientras se camina: se rechaza, y si la fuente ya lleva muchos pasos
        // quieta, se da por congelada.
        if (caminaSegunLosPasos(nowMono) && esRepetida(raw)) {
            // If the source has no step count recorded yet, this is 0. Example: 20 steps counted
            // and 12 recorded at its last new reading gives 8 ≥ 6, so it is treated as frozen.
            val conEllaQuieta = pasosContados - (pasosAlAparecerPorFuente[raw.fuente] ?: pasosContados)
            if (conEllaQuieta >= PASOS_PARA_DARLA_POR_CONGELADA) {
                congeladaPorFuente[raw.fuente] = raw.lat to raw.lon
            }
            return rechazar(RechazoDeLectura.REPETIDA_MIENTRAS_SE_CAMINA)
        }
        // A frozen coordinate stays rejected even when not walking, until the check above forgets
        // it.
        if (congeladaPorFuente[raw.fuente] != null) return rechazar(RechazoDeLectura.REPETIDA_MIENTRAS_SE_CAMINA)

        val dist = distanciaGeodesicaM(lat, lon, raw.lat, raw.lon)
        when (consistencia.observar(dist, sqrt(varianceM2), acc, nowMono)) {
            ConsistenciaGps.Veredicto.INFLAR -> varianceM2 *= 2.0
            ConsistenciaGps.Veredicto.REINICIAR -> {
                // REINICIAR only jumps to the reading when it is worth abandoning the estimate.
                // Otherwise it inflates like INFLAR.
                if (mereceAbandonarLaEstimacion(sqrt(varianceM2), acc)) {
                    lat = raw.lat; lon = raw.lon
                    varianceM2 = acc * acc
                    lastTimeMs = nowFixMs; lastElapsedMs = nowMono
                    jumpCount = 0; speedMps = 0.0
                    lejanas.clear()
                    return salida(false, reinicio = true)
                }
                varianceM2 *= 2.0
            }
            else -> {}
        }

        // Compuerta de salto: un salto lejano debe repetirse cerca de sí mismo para aceptarse.
        val compuerta = GpsJumpPolicy.compuertaMetros(sqrt(varianceM2), acc)
        if (dist > compuerta) {
            // Requires jumpCount > 0 so an old anchor is not reused after the count resets.
            val cercaDelSalto = jumpCount > 0 && distanciaGeodesicaM(jumpLat, jumpLon, raw.lat, raw.lon) < 25.0
            if (cercaDelSalto) {
                jumpCount++
            } else {
                jumpLat = raw.lat; jumpLon = raw.lon
                jumpCount = 1
                jumpFirstElapsed = nowMono
            }
            val ventanaOk = nowMono - jumpFirstElapsed <= 3500L
            if (jumpCount >= 2 && ventanaOk) {
                // Confirmed jump, but the reading is not worth abandoning the estimate. The
                // estimate stays put, doubt grows, and the reading still feeds the consensus
                // relay.
                if (!mereceAbandonarLaEstimacion(sqrt(varianceM2), acc)) {
                    varianceM2 *= 2.0
                    jumpCount = 0
                    anotarLejana(raw, acc, nowMono)
                    relevoPorConsenso(nowMono, nowFixMs, compuerta)?.let { return it }
                    return rechazar(RechazoDeLectura.SALTO_CON_LECTURA_PEOR)
                }
                lat = raw.lat; lon = raw.lon
                varianceM2 = acc * acc
                lastTimeMs = nowFixMs; lastElapsedMs = nowMono
                jumpCount = 0
                rawLatPrevia = Double.NaN; rawLonPrevia = Double.NaN
                lejanas.clear()
                return salida(false, reinicio = true)
            }
            // The window counts from the first far reading. Once it expires, the count restarts
            // and the next far reading becomes the new anchor.
            if (!ventanaOk) jumpCount = 0
            anotarLejana(raw, acc, nowMono)
            relevoPorConsenso(nowMono, nowFixMs, compuerta)?.let { return it }
            return rechazar(RechazoDeLectura.SALTO_SIN_CONFIRMAR)
        }
        // A reading inside the gate drops any pending jump and the consensus candidates.
        jumpCount = 0
        lejanas.clear()

        // Steps count only if they were applied since the last accepted reading and the latest is
        // at most 2.5 s old.
        val conPasos = pasosDesdeLectura > 0 && ultimoPasoMono != Long.MIN_VALUE &&
            nowMono - ultimoPasoMono <= PASOS_VIGENTES_MS
        // At least 1 ms, so the speeds never divide by zero.
        val dtReal = (nowMono - lastElapsedMs).coerceAtLeast(1L) / 1000.0
        val velInst = dist / dtReal
        val speedPrevia = speedMps
        // Exponential mean at 0.6/0.4. The previous value is kept for the process noise.
        speedMps = 0.6 * speedMps + 0.4 * velInst
        val velReportada = raw.velocidadMps ?: 0.0
        val velPasos = if (conPasos) (recorridoPorPasosM / dtReal).coerceAtMost(VELOCIDAD_MAXIMA_A_PIE_MPS) else 0.0
        // After reset or relay the previous raw point is NaN, so the first reading only seeds it.
        // Only readings that pass the gate get this far.
        if (rawLatPrevia.isFinite() && rawLonPrevia.isFinite()) {
            val (este, norte) = desplazamientoEnMetros(rawLatPrevia, rawLonPrevia, raw.lat, raw.lon)
            movimiento.registrar(este, norte, (nowMono - rawElapsedPrevia).coerceAtLeast(1L) / 1000.0, acc)
        }
        rawLatPrevia = raw.lat
        rawLonPrevia = raw.lon
        rawElapsedPrevia = nowMono
        val velSostenida = movimiento.velocidadCorroboradaMps()
        val velVehiculo = movimiento.velocidadDeVehiculoMps(raw.velocidadMps)
        val velMovimiento = GpsJumpPolicy.movimientoCreible(max(velSostenida, velVehiculo), aparato)

        // Quieto y dentro del ruido: solo se afina la varianza, la posición no se mueve.
        val quieto = speedMps < 0.45 && velReportada < 0.45 && velMovimiento < 0.45 && !conPasos
        // Example: acc 5 m gives 1.0 m; acc 2 m gives 0.4, raised to 0.6; acc 30 m gives 6,
        // lowered to 1.5.
        val radioRuido = (acc * 0.2).coerceIn(0.6, 1.5)
        if (quieto && dist < radioRuido) {
            varianceM2 = max(varianceM2 * 0.95, GpsPrecision.VARIANZA_MINIMA_M2)
            val varLectura = acc * acc
            if (varianceM2 > varLectura) {
                // Combines the two variances as product over sum. Example: 100 and 25 gives 20.
                // This only applies when the estimate is worse than the reading.
                varianceM2 = varianceM2 * varLectura / (varianceM2 + varLectura)
            }
            lastTimeMs = nowFixMs; lastElapsedMs = nowMono
            return salida(true)
        }

        // Predicción y corrección.
        val dtEfec = dtReal.coerceAtMost(2.0)
        val ruido = (if (conPasos) RUIDO_CON_PASOS_MPS
        else ruidoDeProcesoMps(velReportada, speedPrevia, velMovimiento, aparato)).coerceAtMost(processNoiseMps)
        val q = dtEfec * ruido * (dtEfec * ruido)
        varianceM2 += q
        // Example: variance 16 m² and acc 4 m gives 16 / 32 = 0.5.
        val kBase = varianceM2 / (varianceM2 + acc * acc)
        val kMinimo = if (conPasos) 0.0
        else GpsJumpPolicy.pisoGanancia(velReportada, speedPrevia, dist, acc, velMovimiento, aparato)
        val k = gananciaCoherente(
            max(kBase, kMinimo).coerceAtMost(0.9), dist, GpsPrecision.epe(sqrt(varianceM2)),
            max(velReportada, max(velMovimiento, velPasos)), dtReal,
        )
        lat += k * (raw.lat - lat)
        lon += k * (raw.lon - lon)
        varianceM2 = max(varianceM2 * (1.0 - k), GpsPrecision.VARIANZA_MINIMA_M2)
        lastTimeMs = nowFixMs; lastElapsedMs = nowMono
        return salida(
            velReportada < 0.45 && !conPasos && dist <= max(10.0, acc * 1.5),
            velocidadCorroboradaMps = max(velMovimiento, velPasos),
        )
    }

    /** ¿Conviene avanzar por pasos? Solo con estimación sembrada, sin pasar [PASOS_SIN_GNSS_MS] desde
     *  la última lectura nueva, y con señal débil: precisión peor que [PRECISION_DE_SENAL_DEBIL_M] o
     *  más de [SIN_LECTURAS_ES_SENAL_DEBIL_MS] sin lecturas. */
    @Synchronized
    fun aceptaPasos(ahoraMonoMs: Long): Boolean {
        if (varianceM2 < 0.0 || ultimaLecturaMono == Long.MIN_VALUE || ultimaNuevaMono == Long.MIN_VALUE) return false
        // Clamped to 0 in case the given time is earlier than the recorded readings.
        val sinLecturas = (ahoraMonoMs - ultimaLecturaMono).coerceAtLeast(0L)
        val sinNuevas = (ahoraMonoMs - ultimaNuevaMono).coerceAtLeast(0L)
        if (sinNuevas > PASOS_SIN_GNSS_MS) return false
        return ultimaPrecisionM > PRECISION_DE_SENAL_DEBIL_M || sinLecturas > SIN_LECTURAS_ES_SENAL_DEBIL_MS
    }

    /** Anota un paso detectado. */
    @Synchronized
    fun pasoDetectado(ahoraMonoMs: Long) {
        ultimoPasoDetectadoMono = ahoraMonoMs
        pasosContados += 1L
    }

    /** ¿Hubo un paso detectado en los últimos [ventanaMs]? */
    private fun huboPasoEn(ahoraMonoMs: Long, ventanaMs: Long): Boolean =
        ultimoPasoDetectadoMono != Long.MIN_VALUE && ahoraMonoMs - ultimoPasoDetectadoMono <= ventanaMs

    /** ¿Hubo un paso detectado en los últimos [PASOS_VIGENTES_MS]? */
    private fun caminaSegunLosPasos(ahoraMonoMs: Long): Boolean =
        ultimoPasoDetectadoMono != Long.MIN_VALUE &&
            (ahoraMonoMs - ultimoPasoDetectadoMono) in 0..PASOS_VIGENTES_MS

    /** ¿Llegó por esta fuente una lectura con la misma coordenada que la última aceptada de esa
     *  misma fuente? Por fuente, para no confundir la repetición de una con un punto nuevo de otra. */
    private fun esRepetida(raw: LecturaDePosicion): Boolean {
        val (lastLat, lastLon) = ultimaCrudaPorFuente[raw.fuente] ?: return false
        return distanciaGeodesicaM(lastLat, lastLon, raw.lat, raw.lon) < LECTURA_REPETIDA_M
    }

    /**
     * Avanza la estimación con un desplazamiento prestado por [EstimaPorPasos]. Si ahora no se
     * aceptan pasos, se guarda como pendiente mientras la última lectura nueva sea reciente.
     */
    @Synchronized
    fun avanzarPorPasos(paso: EstimaPorPasos.Desplazamiento, ahoraMonoMs: Long): SalidaDelFiltro? {
        if (varianceM2 < 0.0) return null // aún sin sembrar: no hay nada que avanzar
        if (!paso.esteM.isFinite() || !paso.norteM.isFinite() || !paso.varianzaPorEjeM2.isFinite()) return null
        if (!aceptaPasos(ahoraMonoMs)) {
            // Only kept if the last new reading was within 30 s and not in the future.
            if (ultimaNuevaMono != Long.MIN_VALUE && ahoraMonoMs - ultimaNuevaMono in 0..PASOS_SIN_GNSS_MS) {
                pasosPendientes.addLast(ahoraMonoMs to paso)
                // Drops the oldest, keeping at most 8.
                while (pasosPendientes.size > PASOS_PENDIENTES_MAXIMOS) pasosPendientes.removeFirst()
            }
            return null
        }
        // Primero lo guardado, en orden, y después este paso.
        while (pasosPendientes.isNotEmpty()) {
            val (cuando, pendiente) = pasosPendientes.removeFirst()
            // Steps at or before the last new reading are dropped, since that reading already
            // reflects them.
            if (cuando > ultimaNuevaMono) aplicarPaso(pendiente, cuando)
        }
        return aplicarPaso(paso, ahoraMonoMs)
    }

    /** Aplica un desplazamiento a la estimación. */
    private fun aplicarPaso(paso: EstimaPorPasos.Desplazamiento, ahoraMonoMs: Long): SalidaDelFiltro {
        // Metres per degree are taken at the latitude before the shift, for both axes.
        val (latPorM, lonPorM) = metrosPorGrado(lat)
        lat += paso.norteM / latPorM
        lon += paso.esteM / lonPorM

        // La duda mínima crece con lo andado desde la última lectura nueva ([DERIVA_POR_METRO]).
        val pasoM = hypot(paso.esteM, paso.norteM)
        recorridoSinNuevaM += pasoM
        // The doubt floor grows linearly with distance walked. Example: variance 16 m² at the last
        // new reading and 20 m walked gives 4 + 0.15·20 = 7 m, so the floor is 49 m².
        val dudaMinima = sqrt(varianzaAlUltimaNueva) + DERIVA_POR_METRO * recorridoSinNuevaM
        varianceM2 = min(max(varianceM2 + paso.varianzaPorEjeM2, dudaMinima * dudaMinima), VARIANZA_MAXIMA_M2)

        // Speed is measured from the previous step. The first step after a reading or reset
        // reports 0.
        val velPasos = if (ultimoPasoMono != Long.MIN_VALUE && ahoraMonoMs > ultimoPasoMono) {
            val dt = (ahoraMonoMs - ultimoPasoMono) / 1000.0
            (pasoM / dt).coerceAtMost(VELOCIDAD_MAXIMA_A_PIE_MPS)
        } else 0.0
        pasosDesdeLectura++; recorridoPorPasosM += pasoM; ultimoPasoMono = ahoraMonoMs
        // Un paso es evidencia de movimiento, no de quietud.
        return salida(false, velocidadCorroboradaMps = velPasos)
    }

    private fun anotarLejana(raw: LecturaDePosicion, accM: Double, nowMono: Long) {
        lejanas.addLast(Lejana(raw.lat, raw.lon, accM, nowMono))
        // At most 64 candidates, none older than 20 s relative to the newest.
        while (lejanas.size > 64 || (lejanas.isNotEmpty() && nowMono - lejanas.first().monoMs > VENTANA_DEL_RELEVO_MS))
            lejanas.removeFirst()
    }

    /**
     * Relevo por consenso de lecturas lejanas. Exige al menos [MINIMO_DE_LEJANAS] lecturas que
     * abarquen [DURACION_MINIMA_DEL_RELEVO_MS], con dispersión no mayor que el máximo entre
     * [DISPERSION_MINIMA_DEL_RELEVO_M] y la precisión mediana, y cuyo centroide quede fuera de la
     * compuerta. Entonces la estimación se mueve al centroide y la varianza se reancla a la
     * precisión mediana o a la dispersión, la mayor.
     */
    private fun relevoPorConsenso(nowMono: Long, nowFixMs: Long, compuertaSigmaM: Double): SalidaDelFiltro? {
        if (lejanas.size < MINIMO_DE_LEJANAS) return null
        // The readings must span at least 8 s.
        if (lejanas.last().monoMs - lejanas.first().monoMs < DURACION_MINIMA_DEL_RELEVO_MS) return null
        // Centroide ponderado por precisión (1/acc²).
        var w = 0.0; var sLat = 0.0; var sLon = 0.0
        for (l in lejanas) {
            // accM is always finite and > 0 because acc was filtered that way, so the weight never
            // divides by zero.
            val ww = 1.0 / (l.accM * l.accM)
            w += ww; sLat += ww * l.lat; sLon += ww * l.lon
        }
        // Weighted mean in degrees, which assumes the candidates are close together.
        val cLat = sLat / w; val cLon = sLon / w
        // Dispersión entre mediciones (raíz del error cuadrático medio respecto del centroide).
        var err2 = 0.0
        for (l in lejanas) {
            val dd = distanciaGeodesicaM(cLat, cLon, l.lat, l.lon)
            err2 += dd * dd
        }
        val dispersion = sqrt(err2 / lejanas.size)
        val precisiones = lejanas.map { it.accM }.sorted()
        // Upper median. With 6 readings this is index 3 of the sorted list.
        val precisionMediana = precisiones[precisiones.size / 2]
        // Example: dispersion 30 m with a median of 20 m exceeds max(25, 20) = 25, so there is no
        // relay.
        if (dispersion > max(DISPERSION_MINIMA_DEL_RELEVO_M, precisionMediana)) return null
        // El consenso tiene que estar fuera de la compuerta.
        if (distanciaGeodesicaM(lat, lon, cLat, cLon) <= compuertaSigmaM) return null
        lat = cLat; lon = cLon
        // Re-anchors doubt to the reading quality or the spread, whichever is larger.
        varianceM2 = max(precisionMediana * precisionMediana, dispersion * dispersion)
        lastTimeMs = nowFixMs; lastElapsedMs = nowMono
        jumpCount = 0; speedMps = 0.0
        // After the jump, the consistency history, the movement memory and the previous raw
        // reading refer to the abandoned position. That is why all three are cleared.
        consistencia.reset()
        movimiento.reiniciar()
        rawLatPrevia = Double.NaN; rawLonPrevia = Double.NaN
        lejanas.clear(); ultimoRechazo = null
        return salida(false, reinicio = true)
    }

    private fun salida(
        estable: Boolean,
        reinicio: Boolean = false,
        velocidadCorroboradaMps: Double = 0.0,
    ): SalidaDelFiltro = SalidaDelFiltro(
        lat, lon, estable, sqrt(varianceM2), reinicio, velocidadCorroboradaMps, soloLecturaVieja,
    )

    companion object {
        const val ARRANQUE_MAX_ANTIGUEDAD_MS = 60000L
        const val EN_MARCHA_MAX_ANTIGUEDAD_MS = 15000L
        const val LECTURA_VIEJA_MS = 5000L
        const val VARIANZA_MAXIMA_M2 = 1E06
        const val VENTANA_DEL_RELEVO_MS = 20000L
        const val MINIMO_DE_LEJANAS = 6
        const val DURACION_MINIMA_DEL_RELEVO_MS = 8000L
        const val DISPERSION_MINIMA_DEL_RELEVO_M = 25.0
        const val PRECISION_DE_SENAL_DEBIL_M = 12.0
        const val SIN_LECTURAS_ES_SENAL_DEBIL_MS = 1500L
        const val PASOS_SIN_GNSS_MS = 30000L
        const val DERIVA_POR_METRO = 0.15
        const val PASOS_PENDIENTES_MAXIMOS = 8
        const val PASOS_VIGENTES_MS = 2500L
        const val PASOS_PARA_DARLA_POR_CONGELADA = 6L
        const val CONGELADA_VIGENTE_MS = 60000L
        const val LECTURA_REPETIDA_M = 0.05
        const val RUIDO_CON_PASOS_MPS = 0.35
        const val VELOCIDAD_MAXIMA_A_PIE_MPS = 3.0
    }
}
