package com.talbetec.data

/**
 * Resumen de calidad GNSS: satélites visibles y usados, por constelación, con
 * los CN0 de los usados y, si lo hay, un resumen de medidas.
 *
 * Niveles decididos por los satélites usados y los CN0 de los mejores cuatro.
 * Umbrales de CN0: 25 y 32 dB-Hz.
 */
data class CalidadGnss(
    /** Satélites visibles. */
    val visibles: Int,
    /** Satélites usados. */
    val usados: Int,
    /** Constelación → satélites usados. */
    val usadosPorConstelacion: Map<String, Int>,
    /** CN0 medio de los cuatro usados de mayor señal (dB-Hz). */
    val cn0MejoresCuatro: Double,
    /** CN0 medio de todos los usados (dB-Hz). */
    val cn0Medio: Double,
    /** Usados con señal baja. */
    val usadosBajos: Int,
    /** Recepción en doble frecuencia. */
    val dobleFrecuencia: Boolean,
    /** Resumen de medidas, si lo hay. */
    val medidas: ResumenDeMedidas? = null
) {
    /**
     * Niveles:
     *  - SIN SOLUCIÓN: menos de 4 usados.
     *  - BAJA: mejores 4 < 25 dB-Hz.
     *  - BUENA: ≥ 7 usados con 4 mejores ≥ 32 dB-Hz y multitrayecto en no más
     *    del 30 % de las medidas.
     *  - MEDIA: el resto.
     */
    val nivel: NivelDeSenal
        get() = when {
            // Order matters: each check assumes the previous ones failed, so fewer than 4 used
            // wins even with a strong signal.
            usados < 4 -> NivelDeSenal.SIN_SOLUCION
            cn0MejoresCuatro < CN0_POBRE -> NivelDeSenal.BAJA
            // Missing measurements count as no multipath. The limit is strict, so exactly 30 %
            // still gives BUENA.
            usados >= 7 && cn0MejoresCuatro >= CN0_BUENO ->
                // Con multitrayecto frecuente la señal no es de fiar aunque sea fuerte.
                if ((medidas?.fraccionConMultitrayecto ?: 0.0) > 0.30) NivelDeSenal.MEDIA
                else NivelDeSenal.BUENA
            else -> NivelDeSenal.MEDIA
        }

    companion object {
        const val CN0_POBRE = 25.0
        const val CN0_BUENO = 32.0
    }
}
