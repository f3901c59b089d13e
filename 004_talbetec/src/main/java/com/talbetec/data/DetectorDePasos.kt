package com.talbetec.data

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Detector de pasos por análisis de la aceleración, puro y sin Android.
 *
 * No hay filtrado de frecuencia — la gravedad y la señal se separan con medias
 * móviles exponenciales de constante de tiempo conocida.
 *
 * El algoritmo:
 *  - Estima la gravedad como media móvil del vector de aceleración.
 *  - Proyecta la aceleración lineal sobre la dirección de la gravedad, en m/s².
 *  - Cuenta un paso al detectar un máximo con histéresis que supere un umbral
 *    proporcional a la amplitud reciente (así se adapta al paso y no hace falta
 *    calibrarlo).
 *  - Confirma la caminata tras varios pasos regulares, y a partir de ahí cuenta
 *    sin exigir regularidad de forma individual, sólo una duración de paso
 *    plausible. Al confirmar se emiten también los pasos pendientes, así no se
 *    pierde el primero.
 */
class DetectorDePasos {

    // Gravedad y aceleración lineal proyectada.
    private var gravedadX = Double.NaN
    /**
     * A NaN in gravedadX alone marks "no gravity estimate". Y and Z are stale until the next
     * sample seeds all three together.
     */
    private var gravedadY = 0.0
    private var gravedadZ = 0.0
    private var suavizada = 0.0
    private var ultimaMuestraMs = Long.MIN_VALUE

    // Detección de máximos con histéresis.
    private var enCresta = false
    private var maximoDeCresta = 0.0
    private var momentoDeCresta = 0L
    private var amplitudMedia = 0.0

    // Regularidad y caminata confirmada.
    private var ultimoPasoMs = Long.MIN_VALUE
    private val pendientes = ArrayList<Long>()
    private var serieConfirmada = false

    var cadenciaHz: Double = 0.0
        private set

    fun reiniciar() {
        gravedadX = Double.NaN
        suavizada = 0.0
        ultimaMuestraMs = Long.MIN_VALUE
        enCresta = false
        amplitudMedia = 0.0
        ultimoPasoMs = Long.MIN_VALUE
        pendientes.clear()
        serieConfirmada = false
        cadenciaHz = 0.0
    }

    /**
     * Procesa una muestra y devuelve los instantes (en [monoMs]) en que se cuentan
     * pasos. [monoMs] debe ser monótono (p. ej. SystemClock.elapsedRealtime).
     */
    fun muestra(ax: Double, ay: Double, az: Double, monoMs: Long): List<Long> {
        if (!(ax.isFinite() && ay.isFinite() && az.isFinite())) return emptyList()
        // Sin muestra previa se supone un intervalo de ~50 Hz.
        val dt = if (ultimaMuestraMs == Long.MIN_VALUE) 0.02
            else (monoMs - ultimaMuestraMs) / 1000.0
        ultimaMuestraMs = monoMs
        // A clock that goes backwards or a gap over 1 s drops gravity and unconfirmed steps. The
        // next sample only reseeds, and ultimoPasoMs is kept.
        if (dt <= 0.0 || dt > 1.0) {
            gravedadX = Double.NaN
            pendientes.clear()
            serieConfirmada = false
        }

        // Gravedad: media móvil del vector, constante CONSTANTE_GRAVEDAD_S.
        if (gravedadX.isNaN()) {
            // A seeding sample never yields steps.
            gravedadX = ax; gravedadY = ay; gravedadZ = az; suavizada = 0.0
            return emptyList()
        }
        // At 50 Hz, ag = 0.02 / 0.52 ≈ 0.038 per sample.
        val ag = (dt / (CONSTANTE_GRAVEDAD_S + dt)).coerceIn(0.0, 1.0)
        gravedadX += ag * (ax - gravedadX)
        gravedadY += ag * (ay - gravedadY)
        gravedadZ += ag * (az - gravedadZ)
        val g = sqrt(gravedadX * gravedadX + gravedadY * gravedadY + gravedadZ * gravedadZ)
        // This avoids dividing by a near-zero magnitude. The sample still updates gravity.
        if (g < 1.0) return emptyList()

        // Aceleración lineal (m/s²): componente a lo largo de la dirección de g.
        val lineal = (ax * gravedadX + ay * gravedadY + az * gravedadZ) / g
        // Subtracting g leaves about 0 when standing still, so only the motion remains.
        val vertical = lineal - g

        // Suavizado corto de la señal para no contar las vibraciones como pasos.
        val as_ = (dt / (CONSTANTE_SUAVIZADO_S + dt)).coerceIn(0.0, 1.0)
        suavizada += as_ * (vertical - suavizada)

        val emitidos = ArrayList<Long>(4)
        // Example: with amplitudMedia 4.0 the threshold is 1.0. Below 1.8 the 0.45 floor applies.
        val umbral = max(UMBRAL_MINIMO_MS2, amplitudMedia * FRACCION_DE_LA_AMPLITUD)

        // Máximos con histéresis: subir del umbral, registrar la cresta, y exigir
        // que la señal vuelva por debajo de -umbral*histéresis para validarla.
        if (!enCresta) {
            if (suavizada > umbral) { enCresta = true; maximoDeCresta = suavizada; momentoDeCresta = monoMs }
        } else {
            if (suavizada > maximoDeCresta) { maximoDeCresta = suavizada; momentoDeCresta = monoMs }
            // With a threshold of 1.0, the signal must drop below -0.3 before the crest counts.
            if (suavizada < -umbral * HISTERESIS) {
                enCresta = false
                registrarCresta(momentoDeCresta, maximoDeCresta, emitidos)
            }
        }

        // Si se queda parado, olvidar la caminata confirmada.
        if (ultimoPasoMs != Long.MIN_VALUE && monoMs - ultimoPasoMs > INTERVALO_MAXIMO_MS) {
            pendientes.clear(); serieConfirmada = false; cadenciaHz = 0.0; amplitudMedia = 0.0
        }
        return emitidos
    }

    private fun registrarCresta(momento: Long, amplitud: Double, emitidos: MutableList<Long>) {
        // The first crest is handled as if it came after a long stop.
        val dt = if (ultimoPasoMs == Long.MIN_VALUE) Long.MAX_VALUE else momento - ultimoPasoMs
        // A crest that comes too fast is dropped entirely. It changes neither the amplitude nor
        // ultimoPasoMs.
        if (dt < INTERVALO_MINIMO_MS) return // demasiado rápido: no puede ser un paso
        amplitudMedia = if (amplitudMedia <= 0.0) amplitud else amplitudMedia * 0.8 + amplitud * 0.2
        if (dt > INTERVALO_MAXIMO_MS) { // parada larga: reiniciar la cuenta
            pendientes.clear(); serieConfirmada = false; pendientes.add(momento); ultimoPasoMs = momento
            return
        }
        // Example: a 500 ms step means 2 Hz, which adds 0.6 to 0.7 × the previous cadence.
        cadenciaHz = cadenciaHz * 0.7 + (1000.0 / dt) * 0.3
        ultimoPasoMs = momento

        if (serieConfirmada) {
            // Caminata ya confirmada: se cuenta sin más pruebas, salvo una duración
            // de paso plausible.
            emitidos.add(momento)
            return
        }
        // Hay que confirmar todavía que es una caminata de verdad.
        pendientes.add(momento)
        // Four crests give three intervals, and each must lie within ±50% of their mean.
        if (pendientes.size >= PASOS_PARA_CONFIRMAR && esRegular(pendientes)) {
            serieConfirmada = true
            emitidos.addAll(pendientes)
            pendientes.clear()
        } else if (pendientes.size > PASOS_PARA_CONFIRMAR + 2) {
            pendientes.removeAt(0)
        }
    }

    private fun esRegular(momentos: List<Long>): Boolean {
        // With fewer than two moments there are no intervals, so the result is false.
        val intervalos = momentos.zipWithNext { a, b -> (b - a).toDouble() }
        if (intervalos.isEmpty()) return false
        val media = intervalos.average()
        return intervalos.all { abs(it - media) <= media * IRREGULARIDAD_MAXIMA }
    }

    companion object {
        /** Constante de tiempo de la estimación de la gravedad (s). */
        const val CONSTANTE_GRAVEDAD_S = 0.5
        /** Constante de tiempo del suavizado corto previo a los máximos (s). */
        const val CONSTANTE_SUAVIZADO_S = 0.05
        /** Umbral mínimo de amplitud para contar un paso (m/s²). */
        const val UMBRAL_MINIMO_MS2 = 0.45
        /** Fracción de la amplitud reciente usada como umbral (adaptativo). */
        const val FRACCION_DE_LA_AMPLITUD = 0.25
        /** Factor de histéresis para validar el regreso tras un máximo. */
        const val HISTERESIS = 0.3
        /** Duración mínima y máxima de un paso (ms). */
        const val INTERVALO_MINIMO_MS = 250L
        const val INTERVALO_MAXIMO_MS = 2000L
        /** Pasos previos para confirmar que el movimiento es una caminata. */
        const val PASOS_PARA_CONFIRMAR = 4
        /** Irregularidad máxima tolerada entre pasos al confirmar (fracción de la media). */
        const val IRREGULARIDAD_MAXIMA = 0.5
    }
}
