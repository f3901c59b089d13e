package com.talbetec.data.gnss

/**
 * Declaration order does not follow the quality priority used in deModos, so ordinal must not be
 * used to rank solutions.
 */
enum class Solucion(
    val etiqueta: String,
    /** Precisión horizontal 1-sigma esperada, en metros. */
    val sigmaTipicaM: Double,
    val sigmaMinimaM: Double,
    val util: Boolean,
) {
    /**
     * Solutions that are not usable carry NaN sigmas. Any arithmetic with NaN yields NaN, and
     * every comparison with it is false.
     */
    SIN_SOLUCION("Sin solución", Double.NaN, Double.NaN, false),
    AUTONOMA("Autónoma", 2.5, 0.5, true),
    DIFERENCIAL("Diferencial (DGPS/SBAS)", 0.8, 0.2, true),
    PPS("PPS", 2.0, 0.5, true),
    PPP("PPP", 0.3, 0.03, true),
    RTK_FLOTANTE("RTK flotante", 0.4, 0.05, true),
    RTK_FIJO("RTK fijo", 0.02, 0.005, true),
    ESTIMADA("Estimada", 10.0, 2.0, true),
    MANUAL("Manual", Double.NaN, Double.NaN, false),
    SIMULACION("Simulación", Double.NaN, Double.NaN, false);

    /**
     * In deModos, letters outside the set are ignored and lowercase is accepted. An empty string,
     * or one with no known letter, gives SIN_SOLUCION.
     */
    companion object {
        /** Calidad de fix de `GGA` (NMEA estándar). */
        fun deGga(calidad: Int): Solucion = when (calidad) {
            1 -> AUTONOMA
            // Quality codes 2 and 9 both map to the differential solution.
            2, 9 -> DIFERENCIAL
            3 -> PPS
            4 -> RTK_FIJO
            5 -> RTK_FLOTANTE
            6 -> ESTIMADA
            7 -> MANUAL
            8 -> SIMULACION
            else -> SIN_SOLUCION
        }

        /**
         * Indicadores de modo de posicionamiento, una letra por indicador. Se
         * toma el de mayor prioridad: RTK fijo > RTK flotante > PPS >
         * Diferencial > Autónomo > Estimada > Manual > Simulación > Sin solución.
         */
        fun deModos(modos: String): Solucion =
            when (modos.uppercase().filter { it in "RFPDAEMSN" }.minByOrNull { "RFPDAEMSN".indexOf(it) }) {
                'R' -> RTK_FIJO
                'F' -> RTK_FLOTANTE
                'P' -> PPS
                'D' -> DIFERENCIAL
                'A' -> AUTONOMA
                'E' -> ESTIMADA
                'M' -> MANUAL
                'S' -> SIMULACION
                else -> SIN_SOLUCION
            }

        /** Indicador de calidad de solución de las frases propietarias de Trimble. */
        fun deTrimble(calidad: Int): Solucion = when (calidad) {
            // Several Trimble codes share one solution, so the original code cannot be recovered.
            1 -> AUTONOMA
            2, 6, 8 -> RTK_FLOTANTE
            3, 7, 9, 12 -> RTK_FIJO
            4, 5, 11, 13 -> DIFERENCIAL
            10, 14, 15 -> PPP
            else -> SIN_SOLUCION
        }
    }
}
