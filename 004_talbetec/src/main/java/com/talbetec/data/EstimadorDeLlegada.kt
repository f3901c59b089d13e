package com.talbetec.data

/**
 * Estima en cuántos segundos se llega a distancia cero a partir del ritmo de
 * acercamiento sostenido sobre una ventana de muestras.
 */
class EstimadorDeLlegada {

    private val muestras = ArrayDeque<Pair<Long, Double>>()

    fun reset() = muestras.clear()

    /**
     * Registra una distancia y devuelve los segundos estimados hasta llegar, o null si el
     * lapso es corto o no se acerca lo bastante.
     */
    fun registrar(tMillis: Long, distanciaM: Double): Double? {
        // Non-finite distances are not stored, so they never enter the window.
        if (!distanciaM.isFinite()) return null
        muestras.addLast(tMillis to distanciaM)
        // La tendencia vive en la ventana: se sueltan las muestras más viejas que ella,
        // conservando siempre al menos dos.
        while (muestras.size > 2 && tMillis - muestras.first().first > VENTANA_MS) muestras.removeFirst()
        // El lapso y el acercamiento se miden sobre la ventana completa.
        val (t0, d0) = muestras.first()
        val lapso = (tMillis - t0) / 1000.0
        // The first sample, or any under 20 s after the window start, yields null.
        if (lapso < LAPSO_MINIMO_S) return null
        // Going from 300 m to 240 m over 60 s is 1 m/s, leaving 240 s. Moving away gives a
        // negative pace and null.
        val acercamiento = (d0 - distanciaM) / lapso
        if (acercamiento < ACERCAMIENTO_MINIMO_MPS) return null
        return distanciaM / acercamiento
    }

    companion object {
        const val VENTANA_MS = 120_000L
        const val LAPSO_MINIMO_S = 20.0
        const val ACERCAMIENTO_MINIMO_MPS = 0.3
    }
}
