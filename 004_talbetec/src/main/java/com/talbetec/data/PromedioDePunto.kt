package com.talbetec.data

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Estimación de un punto a partir de N lecturas superpuestas.
 *
 * Se rechazan valores descaradamente fuera de la nube, se pondera por precisión
 * y el radio resultante nunca baja de una fracción de la precisión mediana que
 * el receptor declaró.
 */
object PromedioDePunto {

    /** Lecturas mínimas para estimar dispersión; con menos, no hay precisión honesta. */
    const val LECTURAS_MINIMAS = 3
    private const val METROS_POR_GRADO_LAT = 110_540.0

    /**
     * Período típico cubierto para obtener una muestra casi independiente.
     */
    const val SEGUNDOS_POR_LECTURA_INDEPENDIENTE = 20.0

    /**
     * Pisos de dispersión y de peso, en metros, según el tipo de receptor.
     */
    enum class Perfil(
        val pisoDispersionM: Double,
        val sueloPesoM: Double,
    ) {
        TELEFONO(0.5, 0.5),

        RECEPTOR(0.005, 0.005),
    }

    data class Lectura(
        val lat: Double,
        val lon: Double,
        /** Radio horizontal 68% declarado por la API para cada fix. */
        val precisionM: Double,
        val tiempoMs: Long,
    )

    data class Resultado(
        val lat: Double,
        val lon: Double,
        val radioM: Double,
        val lecturas: Int,
        val atipicas: Int,
        val segundos: Double,
        val precisionMedianaM: Double,
    )

    /** Null cuando todavía hay menos de tres lecturas válidas. */
    fun estimar(
        entrada: List<Lectura>,
        perfil: Perfil = Perfil.TELEFONO,
    ): Resultado? {
        val lecturas = entrada.filter {
            it.lat.isFinite() && it.lon.isFinite() &&
                it.precisionM.isFinite() && it.precisionM > 0.0
        }
        if (lecturas.size < LECTURAS_MINIMAS) return null

        val latRef = mediana(lecturas.map { it.lat })
        val lonRef = mediana(lecturas.map { it.lon })
        /**
         * Metres per degree of longitude shrink with the cosine of the median latitude.
         */
        val metrosPorGradoLon = 111_320.0 * cos(Math.toRadians(latRef))
        fun distanciaAlCentro(l: Lectura): Double {
            val dn = (l.lat - latRef) * METROS_POR_GRADO_LAT
            val de = (l.lon - lonRef) * metrosPorGradoLon
            return hypot(dn, de)
        }

        val d = lecturas.map(::distanciaAlCentro)
        val dMed = mediana(d)
        /**
         * The spread is floored by the receiver profile, so the outlier threshold does not
         * collapse to zero when most fixes coincide.
         */
        val dispersionRobusta = mediana(d.map { abs(it - dMed) }).coerceAtLeast(perfil.pisoDispersionM)
        val umbralAtipico = dMed + 3.0 * dispersionRobusta
        /**
         * If rejection would leave fewer than three readings, every valid reading is kept instead.
         */
        val buenas = lecturas.filterIndexed { i, _ -> d[i] <= umbralAtipico }
            .takeIf { it.size >= LECTURAS_MINIMAS }
            ?: lecturas

        val sigmaMedianaM = mediana(buenas.map { it.precisionM })
        /**
         * A fix's accuracy never weighs better than a third of the median or the profile floor.
         * With a median of 6 m, a fix declaring 0.5 m weighs as 2 m.
         */
        val sigmaPesoM = (sigmaMedianaM / 3.0).coerceAtLeast(perfil.sueloPesoM)
        val pesos = buenas.map {
            val s = it.precisionM.coerceAtLeast(sigmaPesoM)
            1.0 / (s * s)
        }
        val sumaPesos = pesos.sum()
        val lat = buenas.indices.sumOf { buenas[it].lat * pesos[it] } / sumaPesos
        val lon = buenas.indices.sumOf { buenas[it].lon * pesos[it] } / sumaPesos

        val n = buenas.size
        val este = buenas.map { (it.lon - lon) * metrosPorGradoLon }
        val norte = buenas.map { (it.lat - lat) * METROS_POR_GRADO_LAT }
        /**
         * Dividing by n - 1 is safe because n is at least three.
         */
        val dispersionEquivalente68 = sqrt(
            (este.sumOf { it * it } + norte.sumOf { it * it }) / (n - 1),
        )

        val segundos = ((buenas.maxOf { it.tiempoMs } - buenas.minOf { it.tiempoMs }) / 1_000.0)
            .coerceAtLeast(0.0)
        /**
         * Example: readings spread over 100 s give 100 / 20 = 5 windows, kept between 1 and n.
         */
        val ventanasIndependientes = (segundos / SEGUNDOS_POR_LECTURA_INDEPENDIENTE)
            .coerceIn(1.0, n.toDouble())
        val promedioIndependiente = dispersionEquivalente68 / sqrt(ventanasIndependientes)
        /**
         * The radius never drops below the median declared accuracy times a factor that depends on
         * elapsed seconds.
         */
        val r68 = max(promedioIndependiente, sigmaMedianaM * GpsPrecision.fraccionSobreLecturaCruda(segundos))
        return Resultado(
            lat = lat,
            lon = lon,
            radioM = if (perfil == Perfil.RECEPTOR) GpsPrecision.epeReceptor(r68) else GpsPrecision.epe(r68),
            lecturas = n,
            atipicas = lecturas.size - n,
            segundos = segundos,
            precisionMedianaM = sigmaMedianaM,
        )
    }

    private fun mediana(valores: List<Double>): Double {
        val o = valores.sorted()
        val m = o.size / 2
        // With an even count, the two middle values are averaged. Every caller passes at least
        // three values.
        return if (o.size % 2 == 1) o[m] else (o[m - 1] + o[m]) / 2.0
    }
}
