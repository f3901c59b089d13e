package com.talbetec.data

/**
 * Construye un [CalidadGnss] a partir de la lista de satélites vistos.
 * Función pura (sin Android).
 */
object EvaluacionDeSatelites {

    /** Constante de constelación de Android → nombre legible. Valores de GnssStatus.CONSTELLATION_*. */
    fun nombreDeConstelacion(c: Int): String = when (c) {
        1 -> "GPS"
        2 -> "SBAS"
        3 -> "GLONASS"
        4 -> "QZSS"
        5 -> "BeiDou"
        6 -> "Galileo"
        7 -> "NavIC"
        else -> "Otra"
    }

    /**
     * [medidas] es el resumen de mediciones GNSS si se tiene; null si no.
     */
    fun evaluar(
        satelites: List<SateliteVisto>,
        medidas: ResumenDeMedidas? = null
    ): CalidadGnss {
        // Solo los que se usan en el fix y con una Cn0 real.
        val usados = satelites.filter { it.usado && !it.cn0DbHz.isInfinite() && !it.cn0DbHz.isNaN() }
        // This is the best four Cn0 values of used satellites. With fewer than four, whatever is
        // there is averaged; with none, the mean is 0.0.
        val mejores = usados.map { it.cn0DbHz }.sortedDescending().take(4)
        // Visible counts every satellite, including unused ones and those with a non-finite Cn0.
        val visibles = satelites.size
        val enUso = usados.size
        // Unknown constellation codes all merge into one "Otra" entry.
        val porC = usados.groupingBy { nombreDeConstelacion(it.constelacion) }.eachCount()
        val mediaMejores = if (mejores.isEmpty()) 0.0 else mejores.average()
        val mediaUsados = if (usados.isEmpty()) 0.0 else usados.map { it.cn0DbHz }.average()
        // Only used satellites below 15° are counted. Elevations that are not finite are never
        // counted.
        val bajos = usados.count { !it.elevacionGrados.isInfinite() && !it.elevacionGrados.isNaN() && it.elevacionGrados < 15.0 }
        // Segunda frecuencia si al menos un satélite usado emite en ella.
        val s = usados.any { PerfilDelAparato.esSegundaFrecuencia(it.portadoraHz ?: 0.0) }
        return CalidadGnss(visibles, enUso, porC, mediaMejores, mediaUsados, bajos, s, medidas)
    }
}
