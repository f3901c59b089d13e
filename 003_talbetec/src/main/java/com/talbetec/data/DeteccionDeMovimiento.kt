package com.talbetec.data

/**
 * Decides whether the user is moving from successive speed readings, using hysteresis:
 * a clearly fast reading starts movement at once, doubtful ones need several in a row,
 * and several slow readings in a row are needed to stop.
 */
class DeteccionDeMovimiento(
    private val velocidadInequivocaMps: Double = 1.0,
    private val velocidadDudosaMps: Double = 0.5,
    private val lecturasParaArrancar: Int = 3,
    private val velocidadQuietoMps: Double = 0.4,
    private val lecturasParaPararse: Int = 3,
) {
    private var enMovimiento = false
    private var seguidasRapidas = 0
    private var seguidasLentas = 0

    fun reset() {
        enMovimiento = false
        seguidasRapidas = 0
        seguidasLentas = 0
    }

    fun actualizar(velocidadMps: Double?): Boolean {
        // Null, NaN, infinite or negative speeds count as no reading. Both streaks reset and the
        // current state is kept.
        val v = velocidadMps?.takeIf { it.isFinite() && it >= 0.0 }
        if (v == null) {
            seguidasRapidas = 0
            seguidasLentas = 0
            return enMovimiento
        }
        when {
            // A single clearly fast reading starts movement at once.
            v >= velocidadInequivocaMps -> {
                enMovimiento = true
                seguidasRapidas = 0
                seguidasLentas = 0
            }
            // With the defaults, three readings in a row from 0.5 to 1.0 m/s start movement.
            v >= velocidadDudosaMps -> {
                seguidasRapidas++
                seguidasLentas = 0
                if (seguidasRapidas >= lecturasParaArrancar) enMovimiento = true
            }
            else -> {
                seguidasRapidas = 0
                // Readings from 0.4 to 0.5 m/s break the fast streak but neither count toward
                // stopping nor reset the slow streak.
                if (v < velocidadQuietoMps) {
                    seguidasLentas++
                    if (seguidasLentas >= lecturasParaPararse) enMovimiento = false
                }
            }
        }
        return enMovimiento
    }
}
