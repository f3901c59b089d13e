package com.talbetec.data.gnss

/**
 * sigmaHorizontalM is never null, so R68 and CEP50 can always be computed.
 */
data class PosicionDelReceptor(
    /** Latitud estimada, en grados decimales. */
    val lat: Double,
    /** Longitud estimada, en grados decimales. */
    val lon: Double,
    /**
     * Altitud sobre el **geoide** (nivel medio del mar), en metros. NO es la
     * altura elipsoidal: para convertir a altura elipsoidal hay que SUMAR
     * [separacionGeoideM] a este valor.
     */
    val altitudM: Double?,
    val separacionGeoideM: Double?,
    val solucion: Solucion,
    val satelites: Int?,
    /** Dilución de precisión HORIZONTAL. Menor = mejor geometría. */
    val hdop: Double?,
    /** Dilución de precisión del VECTOR de posición 3D. */
    val pdop: Double?,
    /** Dilución de precisión VERTICAL. */
    val vdop: Double?,
    val sigmaHorizontalM: Double,
    val sigmaVerticalM: Double?,
    val origenDePrecision: OrigenDePrecision,
    val velocidadMps: Double?,
    /** Rumbo verdadero en grados. */
    val rumboGrados: Double?,
    /** Edad de la corrección diferencial en segundos, o null. */
    val edadCorreccionS: Double?,
    val estacionBase: String?,
    /** Hora UTC de la posición. */
    val horaUtc: String,
    /** Frase `GGA` cruda. */
    val gga: String?,
) {
    /** Radio al 68 % (R68), en metros. = 1,5096 x sigma. */
    val precisionR68M: Double
        get() = sigmaHorizontalM * R68_POR_SIGMA

    /** Círculo al 50 % (CEP50), en metros. = 1,1774 x sigma. */
    val cep50M: Double
        get() = sigmaHorizontalM * CEP50_POR_SIGMA

    /**
     * Altura elipsoidal, en metros. Null si falta la altitud o la
     * separación geoide/elipsoide.
     */
    val alturaElipsoidalM: Double?
        get() = when {
            // Null when either term is missing. Example: altitude 100 m and separation -30 m give
            // 70 m.
            altitudM == null || separacionGeoideM == null -> null
            else -> altitudM + separacionGeoideM
        }

    /**
     * Both factors scale the 1-sigma horizontal value. For example, sigma 2.0 m gives R68 ≈ 3.02 m
     * and CEP50 ≈ 2.35 m.
     */
    companion object {
        /** Factor R68 para una distribución normal bidimensional. */
        const val R68_POR_SIGMA = 1.5096
        /** Factor CEP50 para una distribución normal bidimensional. */
        const val CEP50_POR_SIGMA = 1.1774
    }
}
