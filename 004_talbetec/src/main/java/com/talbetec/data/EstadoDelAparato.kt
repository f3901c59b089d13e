package com.talbetec.data

/**
 * Si el aparato está quieto o caminando, según la energía RMS de su aceleración.
 *
 * Entre los dos umbrales queda una zona que no se asigna a ningún bando.
 */
enum class EstadoDelAparato {
    QUIETO,
    CAMINA,
    DESCONOCIDO;

    companion object {
        const val QUIETO_MAXIMO_MS2 = 0.6
        const val CAMINA_MINIMO_MS2 = 1.0

        /**
         * Clasifica la energía RMS de la aceleración en m/s². Los valores no finitos o negativos,
         * y los que quedan entre los dos umbrales, dan [DESCONOCIDO].
         */
        fun deEnergia(rmsMs2: Double): EstadoDelAparato = when {
            // Without this check infinity would give CAMINA and negatives QUIETO.
            rmsMs2.isInfinite() || rmsMs2.isNaN() || rmsMs2 < 0.0 -> DESCONOCIDO
            // Comparisons are strict: exactly 0.6 or 1.0 gives DESCONOCIDO.
            rmsMs2 < QUIETO_MAXIMO_MS2 -> QUIETO
            rmsMs2 > CAMINA_MINIMO_MS2 -> CAMINA
            else -> DESCONOCIDO
        }
    }
}
