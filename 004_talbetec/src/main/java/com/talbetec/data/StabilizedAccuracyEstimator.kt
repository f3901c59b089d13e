package com.talbetec.data

/**
 * La precisión que se enseña: con la señal estable, la mediana de las precisiones de los últimos
 * [VENTANA_MS] milisegundos, para que el radio no tiemble; sin estabilidad, la instantánea.
 */
class StabilizedAccuracyEstimator {
    private val recientes = ArrayDeque<Pair<Long, Double>>()

    fun reset() {
        recientes.clear()
    }

    /** Un valor no finito o no positivo no entra en la ventana y deja la última mediana. */
    fun update(precisionM: Double, estable: Boolean, tiempoMs: Long): Double {
        if (!estable) recientes.clear()
        if (precisionM.isFinite() && precisionM > 0.0) recientes.addLast(tiempoMs to precisionM)
        while (recientes.isNotEmpty() && tiempoMs - recientes.first().first > VENTANA_MS) recientes.removeFirst()
        if (recientes.isEmpty()) return precisionM
        val orden = recientes.map { it.second }.sorted()
        return orden[orden.size / 2]
    }

    companion object {
        const val VENTANA_MS = 10_000L
    }
}
