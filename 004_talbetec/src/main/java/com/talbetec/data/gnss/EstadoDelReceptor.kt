package com.talbetec.data.gnss

/**
 * Avisos para el usuario cuando el receptor está conectado pero no hay posición.
 */
object EstadoDelReceptor {
    const val SIN_NMEA =
        "Conectado, pero no llegan frases NMEA. Activa la salida NMEA en el receptor."
    const val SIN_FRASES_DE_POSICION =
        "Llegan frases NMEA, pero ninguna con la posición. Activa GGA (o RMC) en la salida NMEA del receptor."
    const val SIN_SOLUCION =
        "El receptor todavía no tiene solución. Busca cielo abierto."

    /**
     * Primero si llegan frases NMEA, luego si alguna trae posición, luego si hay solución.
     *
     * Cadena vacía = sin aviso (hay posición).
     */
    fun aviso(
        conPosicion: Boolean,
        lectura: LecturaDelReceptor,
    ): String =
        when {
            // Having a position wins even if both counters are still zero.
            conPosicion -> ""
            lectura.lineasNmea == 0L -> SIN_NMEA
            lectura.frasesDePosicion == 0L -> SIN_FRASES_DE_POSICION
            else -> SIN_SOLUCION
        }

    /** Frecuencia en Hz a partir de los instantes de llegada en ms; 0 con menos de dos. */
    fun frecuenciaHz(llegadasMs: List<Long>): Double {
        if (llegadasMs.size < 2) return 0.0
        // The floor of 1 ms avoids dividing by zero when every arrival shares one instant.
        // Example: arrivals at 0, 500 and 1000 ms give 2 × 1000 / 1000 = 2 Hz.
        val tramo = (llegadasMs.last() - llegadasMs.first()).coerceAtLeast(1L)
        return (llegadasMs.size - 1) * 1000.0 / tramo
    }
}
