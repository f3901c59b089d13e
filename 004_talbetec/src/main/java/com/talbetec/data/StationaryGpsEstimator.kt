package com.talbetec.data

/** El punto promediado mientras se está parado, con su radio EPE. */
data class StationaryGpsResult(
    val lat: Double,
    val lon: Double,
    /** Radio que se enseña (EPE) del promedio, en metros. */
    val accuracyM: Double,
    val samplesUsed: Int,
    val averagingSeconds: Int,
)

/**
 * Promedio de parada: mientras el aparato está quieto junta las lecturas y las promedia con
 * [PromedioDePunto]; al moverse, o con una lectura que no es de parada, vuelve a empezar.
 */
class StationaryGpsEstimator(
    private val perfil: PromedioDePunto.Perfil = PromedioDePunto.Perfil.TELEFONO,
) {
    private val lecturas = ArrayDeque<PromedioDePunto.Lectura>()

    fun reset() {
        lecturas.clear()
    }

    /**
     * Suma una lectura y devuelve el promedio, o null mientras no hay lecturas suficientes.
     * Se promedia la lectura cruda ([crudaLat], [crudaLon]) cuando es finita, porque las
     * posiciones filtradas no son independientes entre sí; si no, la filtrada.
     */
    fun update(
        lat: Double,
        lon: Double,
        precisionM: Double,
        esParada: Boolean,
        tiempoMs: Long,
        enMovimiento: Boolean,
        crudaLat: Double,
        crudaLon: Double,
    ): StationaryGpsResult? {
        if (!esParada || enMovimiento) {
            reset()
            return null
        }
        val usarCruda = crudaLat.isFinite() && crudaLon.isFinite()
        lecturas.addLast(
            PromedioDePunto.Lectura(
                if (usarCruda) crudaLat else lat, if (usarCruda) crudaLon else lon, precisionM, tiempoMs,
            )
        )
        while (lecturas.size > MAX_LECTURAS) lecturas.removeFirst()
        val r = PromedioDePunto.estimar(lecturas.toList(), perfil) ?: return null
        return StationaryGpsResult(
            lat = r.lat,
            lon = r.lon,
            accuracyM = GpsPrecision.epe(r.radioM),
            samplesUsed = r.lecturas,
            averagingSeconds = r.segundos.toInt(),
        )
    }

    companion object {
        /** Las lecturas más viejas que este número salen del promedio. */
        const val MAX_LECTURAS = 120
    }
}
