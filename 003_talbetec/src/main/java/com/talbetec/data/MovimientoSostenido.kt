package com.talbetec.data

import kotlin.math.cos
import kotlin.math.hypot

/**
 * Maquina de movimiento sostenido.
 *
 * Evalua la ULTIMA ventana de lecturas bajo estas exigencias:
 *
 *   - Minimo de pasos - fragmentos demasiado cortos no se evaluan.
 *   - Neto minimo - el desplazamiento neto de la ventana debe alcanzar NETO_MINIMO_M.
 *   - Rectitud - el neto no puede ser menor que la fraccion minima del total recorrido.
 *   - Dominancia - ningun paso puede superar DOMINANCIA_MAXIMA veces la mediana de
 *     los pasos de la ventana.
 *   - Tiempo - la suma de segundos de la ventana debe ser positiva.
 */
class MovimientoSostenido(private val ventana: Int = 4) {

    /**
     * Each entry is one step's displacement, not a position: the window's net movement is the sum
     * of these deltas.
     */
    private data class Paso(
        val esteM: Double,
        val norteM: Double,
        val segundos: Double,
        val precisionM: Double,
    )

    private val pasos = ArrayDeque<Paso>()

    /**
     * Incorpora una lectura en metros planos. Las lecturas degeneradas (dt menor o
     * igual a cero, coordenadas infinitas o NaN) se descartan en la puerta. Una
     * precision infinita o NaN se registra como 0.
     */
    fun registrar(esteM: Double, norteM: Double, segundos: Double, precisionM: Double = 0.0) {
        if (segundos.isInfinite() || segundos.isNaN() ||
            esteM.isInfinite() || esteM.isNaN() ||
            norteM.isInfinite() || norteM.isNaN() ||
            segundos <= 0.0
        ) return
        pasos.addLast(
            Paso(
                esteM, norteM, segundos,
                precisionM.takeIf { !it.isInfinite() && !it.isNaN() } ?: 0.0,
            ),
        )
        /**
         * Only the last `ventana` steps are kept, oldest dropped first. A window smaller than
         * MINIMO_PASOS_VEHICULO (4) means vehicle speed is always 0.
         */
        while (pasos.size > ventana) pasos.removeFirst()
    }

    fun reiniciar() = pasos.clear()

    /**
     * Velocidad neta corroborada por la ventana. 0 cuando nada es corroborable
     * todavia o cuando supera VELOCIDAD_MAXIMA_MPS.
     */
    fun velocidadCorroboradaMps(): Double {
        val velocidad = velocidadNeta(minimoPasos = MINIMO_PASOS, rectitudMinima = RECTITUD_MINIMA)
        return if (velocidad > VELOCIDAD_MAXIMA_MPS) 0.0 else velocidad
    }

    /**
     * Velocidad de vehiculo, con criterios mas estrictos: mas pasos, mas rectitud,
     * velocidad entre VELOCIDAD_MAXIMA_MPS y VELOCIDAD_MAXIMA_VEHICULO_MPS, y un neto
     * de al menos NETO_MINIMO_VEHICULO_M (o la peor precision de la ventana, si es
     * mayor). Si el receptor informa una velocidad menor a VELOCIDAD_QUE_DESMIENTE_MPS
     * devuelve 0.
     */
    fun velocidadDeVehiculoMps(velocidadDelReceptorMps: Double? = null): Double {
        // A receiver speed under 1 m/s vetoes vehicle mode before any window check; null skips
        // this veto.
        if (velocidadDelReceptorMps != null && velocidadDelReceptorMps < VELOCIDAD_QUE_DESMIENTE_MPS) {
            return 0.0
        }
        val velocidad = velocidadNeta(
            minimoPasos = MINIMO_PASOS_VEHICULO,
            rectitudMinima = RECTITUD_VEHICULO,
        )
        // Vehicle speeds must fall in (6, 45] m/s. Anything at or below the walking ceiling is not
        // a vehicle.
        if (velocidad <= VELOCIDAD_MAXIMA_MPS) {
            return 0.0
        }
        if (velocidad > VELOCIDAD_MAXIMA_VEHICULO_MPS) {
            return 0.0
        }
        // Net must also beat the worst accuracy: with 50 m accuracy the window needs 50 m net, not
        // 30.
        if (netoDeLaVentana() < maxOf(NETO_MINIMO_VEHICULO_M, peorPrecisionDeLaVentana())) {
            return 0.0
        }
        return velocidad
    }

    private fun netoDeLaVentana(): Double {
        val netoEste = pasos.sumOf { it.esteM }
        val netoNorte = pasos.sumOf { it.norteM }
        return hypot(netoEste, netoNorte)
    }

    private fun peorPrecisionDeLaVentana(): Double = pasos.maxOfOrNull { it.precisionM } ?: 0.0

    private fun velocidadNeta(minimoPasos: Int, rectitudMinima: Double): Double {
        if (pasos.size < minimoPasos) return 0.0
        // Example: steps (3,0), (0,4), (3,0) give magnitudes 3, 4, 3 and total 10. Net is
        // hypot(6,4) ≈ 7.21, so straightness is 0.72. That passes 0.6 but fails vehicle mode's
        // 0.8.
        val magnitudes = pasos.map { hypot(it.esteM, it.norteM) }
        val total = magnitudes.sum()
        // A zero total means every step is zero, and it would divide by zero in the straightness
        // ratio.
        if (total <= 0.0) return 0.0
        val neto = netoDeLaVentana()
        if (neto < NETO_MINIMO_M) return 0.0
        if (neto / total < rectitudMinima) return 0.0
        // Ningun paso puede superar DOMINANCIA_MAXIMA veces la mediana de la ventana.
        val ordenadas = magnitudes.sorted()
        // With an even count, the median averages the two middle magnitudes.
        val mediana = if (ordenadas.size % 2 == 1) {
            ordenadas[ordenadas.size / 2]
        } else {
            (ordenadas[ordenadas.size / 2 - 1] + ordenadas[ordenadas.size / 2]) / 2.0
        }
        // A zero median (half or more steps still) rejects the window. Example: magnitudes 1, 2, 6
        // give median 2, and 6 > 2 × 2.5 rejects it.
        if (mediana <= 0.0) return 0.0
        if (ordenadas.last() > mediana * DOMINANCIA_MAXIMA) return 0.0
        val segundos = pasos.sumOf { it.segundos }
        if (segundos <= 0.0) return 0.0
        // Speed is net over summed time, e.g. 7.21 m over 3 s ≈ 2.4 m/s.
        return neto / segundos
    }

    companion object {
        const val MINIMO_PASOS: Int = 3

        /** Desplazamiento neto minimo para considerar que hay paso franco. */
        const val NETO_MINIMO_M: Double = 4.0

        /** Fraccion minima del total recorrido que debe ser el desplazamiento neto. */
        const val RECTITUD_MINIMA: Double = 0.6

        /** Tope de contraste entre el paso mas largo y la mediana de la ventana. */
        const val DOMINANCIA_MAXIMA: Double = 2.5

        /**
         * Techo de la velocidad corroborada; el modo vehiculo solo acepta velocidades
         * por encima de este valor.
         */
        const val VELOCIDAD_MAXIMA_MPS: Double = 6.0

        /** Minimo de pasos exigido en modo vehiculo. */
        const val MINIMO_PASOS_VEHICULO: Int = 4

        /** Techo de velocidad aceptado en modo vehiculo. */
        const val VELOCIDAD_MAXIMA_VEHICULO_MPS: Double = 45.0

        /** Rectitud minima exigida en modo vehiculo. */
        const val RECTITUD_VEHICULO: Double = 0.8
        const val NETO_MINIMO_VEHICULO_M: Double = 30.0

        /**
         * Velocidad informada por el receptor por debajo de la cual se descarta el
         * modo vehiculo.
         */
        const val VELOCIDAD_QUE_DESMIENTE_MPS: Double = 1.0
    }
}

/**
 * Fixed metres per degree of latitude. This is a flat approximation meant for short distances.
 */
private const val METROS_POR_GRADO_LAT = 111_320.0

/**
 * Desplazamiento entre dos coordenadas GPS, en metros planos sobre el terreno:
 * x = Este, y = Norte, desde (latDesde, lonDesde) hacia (latHasta, lonHasta).
 * Usa una cantidad fija de metros por grado de latitud y corrige la longitud por
 * el coseno de la latitud media.
 */
fun desplazamientoEnMetros(
    latDesde: Double,
    lonDesde: Double,
    latHasta: Double,
    lonHasta: Double,
): Pair<Double, Double> {
    val norte = (latHasta - latDesde) * METROS_POR_GRADO_LAT
    // Longitude degrees shrink with latitude: at 60° one degree spans about 55,660 m.
    val este = (lonHasta - lonDesde) * METROS_POR_GRADO_LAT *
        cos(Math.toRadians((latDesde + latHasta) / 2.0))
    // Coordenadas inutilizables (NaN, infinitas) se entregan como (0, 0).
    if (este.isInfinite() || este.isNaN()) return 0.0 to 0.0
    if (norte.isInfinite() || norte.isNaN()) return 0.0 to 0.0
    return este to norte
}
