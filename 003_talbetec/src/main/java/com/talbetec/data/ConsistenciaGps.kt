package com.talbetec.data

/**
 * Detección de datos incongruentes del GPS. Pura y testable.
 *
 * Se usa NIS = d² / (σ² + acc²) y se compara con el umbral χ² de 2 GdL al 99 % (9.21).
 * Tras [lecturasParaInflar] lecturas incoherentes seguidas recomienda inflar; tras
 * [lecturasParaReiniciar] lecturas o [tiempoMaximoIncoherenteMs] sostenidos, reiniciar.
 */
class ConsistenciaGps(
    private val umbralNis: Double = UMBRAL_CHI2_2GDL_99,
    private val lecturasParaInflar: Int = 3,
    private val lecturasParaReiniciar: Int = 6,
    private val tiempoMaximoIncoherenteMs: Long = 8_000
) {
    enum class Veredicto { COHERENTE, INFLAR, REINICIAR }

    private var seguidasIncoherentes = 0
    private var primeraIncoherenteMs = Long.MIN_VALUE

    fun reset() {
        seguidasIncoherentes = 0
        primeraIncoherenteMs = Long.MIN_VALUE
    }

    fun nis(distanciaM: Double, sigmaM: Double, accM: Double): Double {
        val varianzaTotal = sigmaM * sigmaM + accM * accM
        // Zero, negative or non-finite variance returns 0, which observar treats as coherent, and
        // avoids dividing by zero.
        if (varianzaTotal.isInfinite() || varianzaTotal.isNaN() || varianzaTotal <= 0.0) return 0.0
        if (distanciaM.isInfinite() || distanciaM.isNaN()) return 0.0
        // Example: 6 m away with sigma 3 and accuracy 4 gives 36 / 25 = 1.44, under 9.21.
        return (distanciaM * distanciaM) / varianzaTotal
    }

    fun observar(distanciaM: Double, sigmaM: Double, accM: Double, ahoraMs: Long): Veredicto {
        val valor = nis(distanciaM, sigmaM, accM)
        // One coherent reading clears the whole streak and its start time.
        if (valor <= umbralNis) {
            reset()
            return Veredicto.COHERENTE
        }
        seguidasIncoherentes++
        if (primeraIncoherenteMs == Long.MIN_VALUE) primeraIncoherenteMs = ahoraMs
        val sostenidaMs = ahoraMs - primeraIncoherenteMs
        val veredicto = if (
            seguidasIncoherentes >= lecturasParaReiniciar ||
            sostenidaMs >= tiempoMaximoIncoherenteMs
        ) {
            // Clearing here makes the next incoherent reading start a fresh streak.
            reset()
            Veredicto.REINICIAR
        } else if (seguidasIncoherentes >= lecturasParaInflar) {
            Veredicto.INFLAR
        } else {
            Veredicto.COHERENTE
        }
        return veredicto
    }

    companion object {
        /** χ²₂GdL al 99 % = -2·ln(0.01). */
        const val UMBRAL_CHI2_2GDL_99 = 9.21
        const val FACTOR_INFLADO = 2.0
    }
}
