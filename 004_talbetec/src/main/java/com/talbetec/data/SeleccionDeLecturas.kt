package com.talbetec.data

/**
 * Decide qué lecturas de ubicación entran al trazado, recibiendo todos los
 * proveedores disponibles (GPS, Fused, red y, si lo hay, un dispositivo externo
 * que llega con proveedor "externo"). Es controlador puro (sin Android).
 *
 * Reglas:
 *  - No registrar copias de la misma lectura (misma hora de medición del mismo proveedor).
 *  - Ubicación de red o pasiva: nunca entra.
 *  - Lecturas GNSS ("gps" o "externo"): marcan la última llegada GNSS; mientras
 *    no pase silencioGnssMs desde ella, las de otros proveedores se descartan.
 *  - Sin precisión válida (infinita, NaN o no positiva): se descarta.
 *  - Precisión peor que PRECISION_MAXIMA_M: se descarta.
 *  - Velocidad por encima de VELOCIDAD_MAXIMA_MPS o caminando: se descarta.
 */
class SeleccionDeLecturas(private val silencioGnssMs: Long = 3_000) {

    /**
     * Long.MIN_VALUE means no GNSS reading has arrived yet; it is checked before subtracting so
     * llegadaMs - ultimoGnssMs cannot overflow.
     */
    private var ultimoGnssMs: Long = Long.MIN_VALUE
    private val ultimaHoraPorProveedor = mutableMapOf<String, Long>()

    enum class Motivo { ENTRA, RED, REPETIDA, DUPLICADA, EN_MOVIMIENTO, SIN_PRECISION, MUY_IMPRECISA }

    /**
     * @param llegadaMs instante de llegada a la app (no entra al registro).
     * @param velocidadMps velocidad estimada, o null si no se conoce.
     */
    fun decidir(proveedor: String?, horaMedidaMs: Long, llegadaMs: Long, precisionM: Double,
                velocidadMps: Double?, caminando: Boolean = false): Motivo {
        // A null provider is treated as "fused", so it shares that provider's repeat tracking and
        // is silenced by GNSS.
        val prov = proveedor ?: "fused"
        // Red y pasiva: no entran.
        if (prov == "network" || prov == "passive")
            return Motivo.RED
        // Una sola vez por medición de cada proveedor.
        if (ultimaHoraPorProveedor[prov] == horaMedidaMs) return Motivo.REPETIDA
        // The time is stored before the remaining filters, so a resend of a reading already
        // rejected for precision or speed comes back as REPETIDA.
        ultimaHoraPorProveedor[prov] = horaMedidaMs
        // GPS puro (propio o de la antena externa): pasa y silencia a los demás
        // proveedores durante silencioGnssMs.
        val esGnss = prov == "gps" || prov == "externo"
        // This is marked before the precision check, so even an imprecise GNSS reading silences
        // the other providers.
        if (esGnss) ultimoGnssMs = llegadaMs
        else if (ultimoGnssMs != Long.MIN_VALUE && llegadaMs - ultimoGnssMs < silencioGnssMs)
            return Motivo.DUPLICADA
        // NaN needs its own check because NaN <= 0 is false.
        if (precisionM.isInfinite() || precisionM.isNaN() || precisionM <= 0) return Motivo.SIN_PRECISION
        if (precisionM > PRECISION_MAXIMA_M) return Motivo.MUY_IMPRECISA
        // Velocidad por encima del tope: no entra.
        if (velocidadMps != null && velocidadMps > VELOCIDAD_MAXIMA_MPS) {
            return Motivo.EN_MOVIMIENTO
        }
        // Caminando: tampoco entra.
        if (caminando) return Motivo.EN_MOVIMIENTO
        return Motivo.ENTRA
    }

    companion object {
        const val PRECISION_MAXIMA_M = 60.0

        // Tope de velocidad para registrar puntos.
        const val VELOCIDAD_MAXIMA_MPS = 0.5
    }
}
