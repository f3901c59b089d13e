package com.talbetec.data

/**
 * De dónde viene el rumbo que lleva al punto.
 */
enum class FuenteDeRumbo {
    /** Rumbo tomado de la marcha. */
    MARCHA,

    /** Rumbo tomado de la brújula. */
    BRUJULA,

    /** Sin rumbo. */
    NINGUNA,
    ;

    /**
     * 0.6 m/s is about 2.2 km/h, and 45° is one eighth of a turn.
     */
    companion object {
        /** Velocidad mínima (m/s) para tomar el rumbo de la marcha. */
        const val VELOCIDAD_DE_MARCHA_MPS: Double = 0.6

        /** Precisión de rumbo máxima (grados) para tomar el rumbo de la marcha. */
        const val PRECISION_DE_MARCHA_MAXIMA_GRADOS: Double = 45.0
    }
}
