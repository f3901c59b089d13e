package com.talbetec.data.gnss

import kotlin.math.sqrt

/**
 * Acumula lo que va llegando del receptor y produce un [PosicionDelReceptor] cada vez que hay
 * una posición válida con todos sus datos complementarios.
 *
 * Las frases de error (GST, GBS y `$PGRME`) llegan antes que la posición que describen. Se guardan
 * con su marca de tiempo y se adjuntan a la siguiente posición solo si son recientes y de la misma
 * clase de solución.
 *
 * La velocidad y el rumbo (`$--RMC`, `$--VTG`) se guardan siempre que lleguen. `$--RMC` y `$--GLL`
 * solo emiten posición cuando no hay una reciente de `$--GGA`, `$--GNS` o `PTNL,GGK`. Los satélites
 * se recogen de las `$--GSV`, agregando las partes de cada grupo.
 */
class LecturaDelReceptor {

    /** Última solución sabida por una frase de posición (GGA/GNS/GGK/RMC/GLL). */
    var solucionActual: Solucion = Solucion.SIN_SOLUCION
        private set

    /** Frases propietarias encontradas (direcciones de [Nmea.Propietaria], `"PGRME"`, `"PTNL,GGK"`). */
    val propietarias = mutableSetOf<String>()

    // Errores que llegan antes que la posición
    private var ultimaGst: Nmea.Gst? = null
    /**
     * Each error sentence keeps its own timestamp, so one stale source does not stop another from
     * being used.
     */
    private var ultimaGstMs = Long.MIN_VALUE
    private var ultimaGbs: Nmea.Gbs? = null
    private var ultimaGbsMs = Long.MIN_VALUE
    private var ultimaPgrme: Nmea.Pgrme? = null
    private var ultimaPgrmeMs = Long.MIN_VALUE

    // Solución sabida cuando llegó cada frase de error; null si aún no había llegado ninguna posición.
    private var solucionDeGst: Solucion? = null
    private var solucionDeGbs: Solucion? = null
    private var solucionDePgrme: Solucion? = null

    /** Desde la primera línea con asterisco (suma de control), las líneas sin él se descartan. */
    private var exigirSuma = false

    private var ultimaGsa: Nmea.Gsa? = null
    private var ultimaGsaMs = Long.MIN_VALUE

    // Velocidad y rumbo de RMC/VTG, con su propia marca de tiempo.
    private var velocidadMps: Double? = null
    private var rumboGrados: Double? = null
    private var ultimaVelocidadMs = Long.MIN_VALUE

    // Última posición emitida por GGA/GNS/GGK; mientras esté vigente, RMC y GLL no emiten.
    private var ultimaConSolucionMs = Long.MIN_VALUE

    private var ultimaHoraEmitida: String? = null

    /** Agregación GSV por grupo (talker)+señal, juntando las partes de cada ciclo. */
    private val senalesPorGrupo = mutableMapOf<String, List<Double?>>()
    private val aLaVistaPorGrupo = mutableMapOf<String, Int>()
    private val senalesEnCurso = mutableMapOf<String, MutableList<Double?>>()

    /**
     * This sums per talker+signal group, so a satellite reported under two signals counts once in
     * each.
     */
    val satelitesALaVista: Int get() = aLaVistaPorGrupo.values.sum()

    /** C/N0 medio sobre todos los satélites con señal conocida. */
    val senalMediaDbHz: Double
        get() {
            // Satellites with no C/N0 are left out of the mean. With none known the result is 0.0,
            // not NaN.
            val todas = senalesPorGrupo.values.flatten().filterNotNull()
            return if (todas.isEmpty()) 0.0 else todas.average()
        }

    var frasesLeidas = 0L
        private set

    /**
     * Líneas candidatas a frase NMEA. Contrastarlo con [frasesLeidas] delata frases que llegan
     * pero no se reconocen, como las truncadas.
     */
    var lineasNmea = 0L
        private set

    /** Frases que traen posición (GGA/GNS/GGK/RMC/GLL), válidas o no. */
    var frasesDePosicion = 0L
        private set

    /**
     * Procesa una frase completa. Devuelve una [PosicionDelReceptor] si se ha completado una
     * posición válida, o `null` si la frase solo aportaba datos complementarios o no era válida.
     */
    fun procesar(linea: String, ahoraMs: Long): PosicionDelReceptor? {
        val limpia = linea.trim()

        // Una vez vista una línea con suma de control, se descartan las que no la traen.
        if (Nmea.cuerpo(limpia) == null) return null
        // Once set, this is never cleared for the life of the instance.
        if (limpia.lastIndexOf('*') >= 0) exigirSuma = true
        else if (exigirSuma) return null
        lineasNmea++

        val frase = Nmea.leer(limpia) ?: return null
        frasesLeidas++
        if (frase is Nmea.Gga || frase is Nmea.Gns || frase is Nmea.Ggk || frase is Nmea.Rmc || frase is Nmea.Gll) {
            frasesDePosicion++
        }

        val emitida: PosicionDelReceptor? = when (frase) {
            is Nmea.Gga -> {
                solucionActual = Solucion.deGga(frase.calidad)
                emitir(
                    ahoraMs, frase.hora, frase.lat, frase.lon, solucionActual,
                    satelitesVista = frase.satelites, hdop = frase.hdop,
                    altitudM = frase.altitudM, separacionGeoideM = frase.separacionGeoideM,
                    edadCorreccionS = frase.edadCorreccionS, estacionBase = frase.estacion,
                    ggaRecibida = linea.trim(),
                )
            }

            is Nmea.Gns -> {
                solucionActual = Solucion.deModos(frase.modos)
                emitir(
                    ahoraMs, frase.hora, frase.lat, frase.lon, solucionActual,
                    satelitesVista = frase.satelites, hdop = frase.hdop,
                    altitudM = frase.altitudM, separacionGeoideM = frase.separacionGeoideM,
                    edadCorreccionS = frase.edadCorreccionS, estacionBase = frase.estacion,
                )
            }

            is Nmea.Ggk -> {
                solucionActual = Solucion.deTrimble(frase.calidad)
                emitir(
                    ahoraMs, frase.hora, frase.lat, frase.lon, solucionActual,
                    satelitesVista = frase.satelites, hdop = frase.dop,
                )
            }

            // Respaldo cuando no hay posición reciente de GGA/GNS/GGK; la velocidad se guarda siempre.
            is Nmea.Rmc -> {
                frase.velocidadNudos?.let {
                    velocidadMps = it * NUDO_EN_MPS
                    rumboGrados = frase.rumboGrados
                    ultimaVelocidadMs = ahoraMs
                }
                // The speed was already stored above, so an RMC flagged invalid still updates
                // speed and heading.
                if (!frase.valida) return null           // el GPS mismo avisa de que no hay posición
                if (vigente(ultimaConSolucionMs, ahoraMs)) return null  // ya hay posición reciente de GGA/GNS/GGK
                val solucion = if (frase.modo.isNotBlank()) Solucion.deModos(frase.modo) else Solucion.AUTONOMA
                // Only an explicit mode can rule the fix out. A blank mode, as older receivers
                // send, is taken as autonomous.
                if (solucion == Solucion.SIN_SOLUCION) return null

                solucionActual = solucion
                // Fallback fixes do not refresh ultimaConSolucionMs, so consecutive RMC or GLL
                // fixes never block each other; only GGA/GNS/GGK do.
                emitir(ahoraMs, frase.hora, frase.lat, frase.lon, solucion, marcarConSolucion = false)
            }

            // Mismo respaldo que la RMC, sin velocidad.
            is Nmea.Gll -> {
                if (!frase.valida) return null           // el GPS mismo avisa de que no hay posición
                if (vigente(ultimaConSolucionMs, ahoraMs)) return null  // ya hay posición reciente de GGA/GNS/GGK
                val solucion = if (frase.modo.isNotBlank()) Solucion.deModos(frase.modo) else Solucion.AUTONOMA
                if (solucion == Solucion.SIN_SOLUCION) return null

                solucionActual = solucion
                emitir(ahoraMs, frase.hora, frase.lat, frase.lon, solucion, marcarConSolucion = false)
            }

            is Nmea.Gst -> {
                ultimaGst = frase; ultimaGstMs = ahoraMs
                // The solution is captured at arrival so the error can later be matched against
                // the fix it precedes. Before any position sentence it is null, and then any
                // solution matches.
                solucionDeGst = solucionSabida()
                null
            }

            is Nmea.Gbs -> {
                ultimaGbs = frase; ultimaGbsMs = ahoraMs
                solucionDeGbs = solucionSabida()
                null
            }

            is Nmea.Pgrme -> {
                ultimaPgrme = frase; ultimaPgrmeMs = ahoraMs
                solucionDePgrme = solucionSabida()
                null
            }
            is Nmea.Gsa -> {
                ultimaGsa = frase; ultimaGsaMs = ahoraMs
                null                                 // DOP para completar la siguiente posición
            }

            // Velocidad y rumbo, independientes de que haya posición válida.
            is Nmea.Vtg -> {
                (frase.velocidadKmh?.div(3.6) ?: frase.velocidadNudos?.times(NUDO_EN_MPS))?.let {
                    velocidadMps = it
                    // A VTG with speed but no heading keeps the previous heading.
                    rumboGrados = frase.rumboGrados ?: rumboGrados   // sin rumbo se conserva el último
                    ultimaVelocidadMs = ahoraMs
                }
                null
            }

            is Nmea.Gsv -> { anotarSatelites(frase); null }

            is Nmea.Propietaria -> { propietarias += frase.direccion; null }
        }

        // Estas propietarias tienen frase propia en Nmea y se anotan aparte.
        when (frase) {
            is Nmea.Pgrme -> propietarias += "PGRME"
            is Nmea.Ggk -> propietarias += "PTNL,GGK"
            else -> {}
        }
        return emitida
    }

    private fun anotarSatelites(f: Nmea.Gsv) {
        val grupo = f.talker + f.senal
        // Part 1 starts a fresh list and drops any unfinished cycle. A cycle whose part 1 was lost
        // still begins via getOrPut.
        if (f.numeroDeMensaje == 1) senalesEnCurso[grupo] = mutableListOf()
        senalesEnCurso.getOrPut(grupo) { mutableListOf() }.addAll(f.senales)
        // The check uses >=, so a part numbered past the total still closes the cycle. Counts are
        // published only when a cycle completes, so a half-read cycle never lowers them.
        if (f.numeroDeMensaje >= f.totalDeMensajes) {
            // The list is always present here because getOrPut has just created or extended it.
            senalesPorGrupo[grupo] = senalesEnCurso[grupo]!!
            aLaVistaPorGrupo[grupo] = f.aLaVista
            senalesEnCurso.remove(grupo)
        }
    }

    private fun emitir(
        ahoraMs: Long,
        hora: String,
        lat: Double?,
        lon: Double?,
        solucion: Solucion,
        satelitesVista: Int? = null,
        hdop: Double? = null,
        altitudM: Double? = null,
        separacionGeoideM: Double? = null,
        edadCorreccionS: Double? = null,
        estacionBase: String? = null,
        ggaRecibida: String? = null,
        marcarConSolucion: Boolean = true,
    ): PosicionDelReceptor? {
        // Sin posición o sin solución útil no se emite.
        if (lat == null || lon == null || !solucion.util) return null
        // Fuera de rango o cero/cero: punto corrupto.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        // A point at exactly 0,0 is rejected even though it lies in range.
        if (lat == 0.0 && lon == 0.0) return null
        // This is marked before the repeated-time check, so a GGA that repeats the previous time
        // still holds back the RMC/GLL fallback for another VIGENCIA_MS.
        if (marcarConSolucion) ultimaConSolucionMs = ahoraMs
        // Misma hora UTC que la última emitida: es el mismo punto.
        if (hora.isNotBlank() && hora == ultimaHoraEmitida) return null
        ultimaHoraEmitida = hora.takeIf { it.isNotBlank() }

        // A GSA older than VIGENCIA_MS supplies neither HDOP, PDOP nor VDOP.
        val gsa = ultimaGsa?.takeIf { vigente(ultimaGsaMs, ahoraMs) }
        // HDOP from the position sentence wins. GSA only fills in when it is current.
        val hdopUsada = hdop ?: gsa?.hdop

        val (sigmaH, origen) = sigmaHorizontal(solucion, hdopUsada, ahoraMs)

        // Errores que llegaron antes que la posición, vigentes y de la misma solución.
        val gst = ultimaGst?.takeIf { vigente(ultimaGstMs, ahoraMs) && mismaSolucion(solucionDeGst, solucion) }
        val gbs = ultimaGbs?.takeIf { vigente(ultimaGbsMs, ahoraMs) && mismaSolucion(solucionDeGbs, solucion) }
        val velocidadVigente = vigente(ultimaVelocidadMs, ahoraMs)

        return PosicionDelReceptor(
            lat = lat,
            lon = lon,
            altitudM = altitudM,
            separacionGeoideM = separacionGeoideM,
            solucion = solucion,
            satelites = satelitesVista,
            hdop = hdopUsada,
            pdop = gsa?.pdop,
            vdop = gsa?.vdop,
            sigmaHorizontalM = sigmaH,
            sigmaVerticalM = gst?.sigmaAltM?.takeIf { it > 0.0 } ?: gbs?.errorAltM?.takeIf { it > 0.0 },
            origenDePrecision = origen,
            velocidadMps = if (velocidadVigente) velocidadMps else null,
            rumboGrados = if (velocidadVigente) rumboGrados else null,
            edadCorreccionS = edadCorreccionS,
            estacionBase = estacionBase,
            horaUtc = hora,
            gga = ggaRecibida,
        )
    }

    /**
     * Sigma horizontal de la posición y su origen: GST, GBS o `$PGRME` del receptor si son
     * vigentes y de la misma solución; si no, estimada del DOP.
     */
    private fun sigmaHorizontal(
        solucion: Solucion,
        hdop: Double?,
        ahoraMs: Long,
    ): Pair<Double, OrigenDePrecision> {
        // GST: desviaciones en latitud y longitud declaradas por el receptor.
        val gst = ultimaGst?.takeIf { vigente(ultimaGstMs, ahoraMs) && mismaSolucion(solucionDeGst, solucion) }
        val sLat = gst?.sigmaLatM?.takeIf { it > 0.0 }
        val sLon = gst?.sigmaLonM?.takeIf { it > 0.0 }
        if (sLat != null && sLon != null) {
            // This is the RMS of the two axis sigmas, floored by the class minimum. For example,
            // 0.03 and 0.04 m give sqrt((0.0009 + 0.0016) / 2) ≈ 0.035 m.
            return maxOf(sqrt((sLat * sLat + sLon * sLon) / 2.0), solucion.sigmaMinimaM) to OrigenDePrecision.RECEPTOR
        }
        // GBS: errores esperados en latitud y longitud.
        val gbs = ultimaGbs?.takeIf { vigente(ultimaGbsMs, ahoraMs) && mismaSolucion(solucionDeGbs, solucion) }
        val errLat = gbs?.errorLatM?.takeIf { it > 0.0 }
        val errLon = gbs?.errorLonM?.takeIf { it > 0.0 }
        if (errLat != null && errLon != null) {
            return maxOf(sqrt((errLat * errLat + errLon * errLon) / 2.0), solucion.sigmaMinimaM) to OrigenDePrecision.RECEPTOR
        }
        // $PGRME: error horizontal estimado por el receptor Garmin.
        val garmin = ultimaPgrme?.takeIf { vigente(ultimaPgrmeMs, ahoraMs) && mismaSolucion(solucionDePgrme, solucion) }
        val garminH = garmin?.horizontalM?.takeIf { it > 0.0 }
        if (garminH != null) {
            // For example, 5.0 m reported gives 5.0 / 1.1774 ≈ 4.25 m before the floor is applied.
            return maxOf(garminH / 1.1774, solucion.sigmaMinimaM) to OrigenDePrecision.RECEPTOR_GARMIN
        }
        // Si no: del DOP y el factor típico de cada clase.
        val dop = hdop?.takeIf { it > 0 } ?: HDOP_SUPUESTO
        // With no usable HDOP the value is 1.5 × sigmaTipicaM. With sigmaTipicaM = 2 m that gives
        // 3 m, unless sigmaMinimaM is larger.
        return maxOf(dop * solucion.sigmaTipicaM, solucion.sigmaMinimaM) to OrigenDePrecision.ESTIMADA
    }

    /** La solución actual, o null si aún no llegó ninguna frase de posición. */
    private fun solucionSabida(): Solucion? = if (frasesDePosicion > 0) solucionActual else null

    /** Una frase llegada con otra solución no describe esta posición; sin solución sabida se acepta. */
    private fun mismaSolucion(alLlegar: Solucion?, ahora: Solucion): Boolean =
        alLlegar == null || alLlegar == ahora

    /**
     * Long.MIN_VALUE means "never arrived" and is checked first, because ahoraMs minus it would
     * overflow. A negative age, from a clock going backwards, also counts as stale; ages from 0 to
     * 3000 ms inclusive are current.
     */
    private fun vigente(desde: Long, ahoraMs: Long): Boolean =
        desde != Long.MIN_VALUE && (ahoraMs - desde) in 0..VIGENCIA_MS

    companion object {
        /** Antigüedad máxima de un dato para adjuntarlo a una posición. */
        const val VIGENCIA_MS = 3_000L
        /** Nudos de la RMC/VTG a metros por segundo. */
        const val NUDO_EN_MPS = 0.514444

        /** HDOP que se supone cuando no llega ninguno válido. */
        const val HDOP_SUPUESTO = 1.5
    }
}
