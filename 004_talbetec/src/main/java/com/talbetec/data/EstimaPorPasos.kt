package com.talbetec.data

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * La cuenta del paso, sin Android: un dead reckoning a pie. Cada paso avanza la
 * longitud aprendida en el rumbo del teléfono corregido por el desvío aprendido, y
 * dice con cuánta varianza por eje lo hace.
 *
 * La longitud del paso y el desvío entre el rumbo del teléfono y el de la marcha se
 * aprenden con la velocidad Doppler, la cadencia y el rumbo de marcha cuando el fix
 * es bueno.
 *
 * [paso] funciona o devuelve null, no tira excepciones; [aprender] con lo borroso no
 * mueve nada.
 */
class EstimaPorPasos {

    /** Metros por paso que va aprendiendo. Punto de partida: 0,65 m. */
    var longitudPasoM: Double = LONGITUD_INICIAL_M
        private set

    /** Cuántas observaciones sostienen la longitud — cuánto se le cree. */
    var medicionesDeLongitud: Int = 0
        private set

    /**
     * Cuánto se desvía la marcha del rumbo que marca la brújula del teléfono. Se calibra
     * solo comparando el rumbo del teléfono con el rumbo de la marcha.
     */
    var desvioDelRumboGrados: Double = 0.0
        private set

    /** Cuántas observaciones sostienen el desvío. */
    var medicionesDelDesvio: Int = 0
        private set

    /** Las últimas diferencias con las que se promedia el desvío. */
    private val diferencias = ArrayDeque<Double>()

    /**
     * Reajusta con lo guardado de antes: la longitud del paso y el desvío entre el rumbo
     * y la marcha. Sin esto, cada vuelta parte de los 65 cm y de cero.
     */
    fun restaurar(
        longitudM: Double,
        medicionesLongitud: Int,
        desvioGrados: Double,
        medicionesDesvio: Int,
    ) {
        // A length outside 0.40–0.95 m, a non-finite one, or one with no measurements is ignored
        // as a whole, so the current length and its count stay.
        if (longitudM.isFinite() && longitudM in LONGITUD_MINIMA_M..LONGITUD_MAXIMA_M && medicionesLongitud > 0) {
            longitudPasoM = longitudM
            medicionesDeLongitud = medicionesLongitud
        }
        if (desvioGrados.isFinite() && medicionesDesvio > 0) {
            desvioDelRumboGrados = normalizarAngulo(desvioGrados)
            medicionesDelDesvio = medicionesDesvio
            // Las diferencias individuales no se guardan: se llena la ventana con el
            // desvío restaurado, que pesa como a lo sumo MEDIDAS_QUE_PESA_LO_RESTAURADO.
            diferencias.clear()
            // The count is capped at 15 so new differences soon outweigh the restored value. Being
            // the oldest, these copies are also the first the 60-slot window drops.
            repeat(medicionesDesvio.coerceAtMost(MEDIDAS_QUE_PESA_LO_RESTAURADO)) {
                diferencias.addLast(desvioDelRumboGrados)
            }
        }
    }

    /**
     * Un paso dado en el rumbo que marca el teléfono: el desplazamiento al este y al norte
     * y la varianza por eje que le suma. null si la brújula está perturbada, si no hay
     * rumbo o si el rumbo anda muy dudoso como para estimar algo.
     */
    fun paso(
        rumboTelefonoGrados: Double?,
        dudaDelRumboGrados: Double?,
        brujulaPerturbada: Boolean,
    ): Desplazamiento? {
        // Sobre una brújula perturbada no se estima nada.
        if (brujulaPerturbada) return null
        // A NaN or infinite heading counts as no heading.
        val rumboTelefono = rumboTelefonoGrados?.takeIf { it.isFinite() } ?: return null
        // A null or non-finite doubt does not reject the step. Further down it falls to the 15°
        // floor.
        if (dudaDelRumboGrados != null && dudaDelRumboGrados.isFinite() &&
            dudaDelRumboGrados > DUDA_MAXIMA_DEL_RUMBO_GRADOS
        ) return null

        // There is no need to normalize, since sin and cos take any angle. The deviation is stored
        // as march minus phone, so adding it to the phone heading gives the march heading.
        val rumboDeMarcha = Math.toRadians(rumboTelefono + desvioDelRumboGrados)
        val longitud = longitudPasoM
        // Error de la longitud propia: 20% mientras no se confía en ella, 10% después.
        val errorDeLongitud = longitud * if (medicionesDeLongitud >= MEDICIONES_PARA_CONFIAR) 0.10 else 0.20
        // La duda pesa con un piso, y suma más mientras el desvío no está aprendido.
        val dudaRumbo = Math.toRadians(
            (dudaDelRumboGrados?.takeIf { it.isFinite() } ?: 0.0).coerceAtLeast(DUDA_MINIMA_DEL_RUMBO_GRADOS) +
                (if (medicionesDelDesvio >= MEDICIONES_PARA_CONFIAR) 0.0 else DUDA_SIN_APRENDER_GRADOS)
        )
        // Error transversal al paso por la duda del rumbo.
        val dispersionTransversal = longitud * dudaRumbo

        // For a 0.65 m step with nothing learned and no doubt given, the length error is 0.13 m.
        // The heading doubt is 15° + 15° = 0.524 rad, for a lateral spread of 0.34 m. The variance
        // is (0.0169 + 0.1158) / 2 ≈ 0.066 m² per axis.
        return Desplazamiento(
            esteM = longitud * sin(rumboDeMarcha),
            norteM = longitud * cos(rumboDeMarcha),
            // Los dos errores se suman y se reparten entre los dos ejes.
            varianzaPorEjeM2 = (errorDeLongitud * errorDeLongitud + dispersionTransversal * dispersionTransversal) / 2,
        )
    }

    /**
     * Aprende la longitud del paso y el desvío del rumbo, o no aprende nada si algo no
     * está como debería.
     *
     * @param precisionM la del último fix disponible.
     * @param cadenciaHz pasos por segundo según el acelerómetro.
     * @param dudaDelRumboDeMarchaGrados el rumbo con que se compara tiene que estar
     *   firme: comparar desvíos ruidosos no promedia nada.
     */
    fun aprender(
        precisionM: Double,
        velocidadDopplerMps: Double?,
        rumboDeMarchaGrados: Double?,
        rumboTelefonoGrados: Double?,
        cadenciaHz: Double,
        dudaDelRumboDeMarchaGrados: Double? = null,
    ) {
        if (!precisionM.isFinite() || precisionM > PRECISION_PARA_APRENDER_M) return
        val velocidad = velocidadDopplerMps?.takeIf { it.isFinite() } ?: return

        // Fuera de este rango de velocidad el Doppler no da longitudes que sirvan.
        if (velocidad !in VELOCIDAD_MINIMA_PARA_APRENDER..VELOCIDAD_MAXIMA_PARA_APRENDER) return
        // Length is learned before the heading checks, so a missing heading, a doubtful one or a
        // pace under 0.80 m/s still lets it update.
        if (cadenciaHz in CADENCIA_MINIMA_HZ..CADENCIA_MAXIMA_HZ) {
            // Media móvil exponencial de la longitud observada; la primera se toma entera.
            val longitudObservada = (velocidad / cadenciaHz).coerceIn(LONGITUD_MINIMA_M, LONGITUD_MAXIMA_M)
            // Each observation weighs 0.1, so from 0.65 m an observed 0.78 m moves the length to
            // 0.663 m. A restored length with measurements is not treated as the first.
            longitudPasoM = if (medicionesDeLongitud == 0) longitudObservada
            else longitudPasoM * 0.9 + longitudObservada * 0.1
            medicionesDeLongitud++
        }

        val rumboDeMarcha = rumboDeMarchaGrados?.takeIf { it.isFinite() } ?: return
        val rumboTelefono = rumboTelefonoGrados?.takeIf { it.isFinite() } ?: return
        if (velocidad < VELOCIDAD_MINIMA_PARA_EL_DESVIO) return
        if (dudaDelRumboDeMarchaGrados != null && dudaDelRumboDeMarchaGrados.isFinite() &&
            dudaDelRumboDeMarchaGrados > DUDA_MAXIMA_DEL_RUMBO_DE_MARCHA_GRADOS
        ) return

        // The sign matters: this is march minus phone, the same quantity paso adds back to the
        // phone heading.
        diferencias.addLast(diferenciaAngular(rumboDeMarcha, rumboTelefono))
        while (diferencias.size > DIFERENCIAS_GUARDADAS) diferencias.removeFirst()
        // Se sueltan las que se separan más de RARA_GRADOS de una primera media.
        desvioDelRumboGrados = mediaQueDescartaLasRaras(diferencias)
        // The count keeps growing past the 60-entry window; it only decides trust from 5 on.
        medicionesDelDesvio++
    }

    /** Un paso dado: desplazamiento al este y al norte y su varianza por eje. */
    data class Desplazamiento(
        val esteM: Double,
        val norteM: Double,
        val varianzaPorEjeM2: Double,
    )

    companion object {
        /** Longitud del paso con que se empieza. */
        const val LONGITUD_INICIAL_M = 0.65
        const val LONGITUD_MINIMA_M = 0.40
        const val LONGITUD_MAXIMA_M = 0.95

        /** Sobre esta duda del rumbo no se estima el paso. */
        const val DUDA_MAXIMA_DEL_RUMBO_GRADOS = 35.0
        /** Piso de la duda del rumbo con que se acumula la varianza. */
        const val DUDA_MINIMA_DEL_RUMBO_GRADOS = 15.0
        /** Duda que se suma al rumbo mientras el desvío no tiene mediciones suficientes. */
        const val DUDA_SIN_APRENDER_GRADOS = 15.0
        /** Mediciones desde las que se confía en la longitud y el desvío aprendidos. */
        const val MEDICIONES_PARA_CONFIAR = 5

        /** Por encima de esta precisión del fix no se aprende. */
        const val PRECISION_PARA_APRENDER_M = 10.0
        /** Metros por segundo mínimos para aprender: por debajo salen longitudes cercanas a cero. */
        const val VELOCIDAD_MINIMA_PARA_APRENDER = 0.60
        /** Y lo mismo arriba: sobre esto la longitud sale inflada. */
        const val VELOCIDAD_MAXIMA_PARA_APRENDER = 2.50
        /** Por debajo casi no hay paso; por encima ya no se camina. */
        const val CADENCIA_MINIMA_HZ = 1.0
        const val CADENCIA_MAXIMA_HZ = 3.0
        /** El desvío pide un poco más de velocidad que la longitud. */
        const val VELOCIDAD_MINIMA_PARA_EL_DESVIO = 0.80
        /** Sobre esta duda el rumbo de marcha no sirve para calibrar el desvío. */
        const val DUDA_MAXIMA_DEL_RUMBO_DE_MARCHA_GRADOS = 20.0
        /** Cuántas diferencias se guardan para promediar el desvío. */
        const val DIFERENCIAS_GUARDADAS = 60
        /** Cuántas diferencias pesa, como mucho, el desvío restaurado. */
        const val MEDIDAS_QUE_PESA_LO_RESTAURADO = 15
        /** Las que *más* de esto se separen de la media de la primera pasada se descartan. */
        const val RARA_GRADOS = 40.0

        /**
         * La media angular sacada dos veces: la segunda sólo con las que no se separan
         * más de [RARA_GRADOS] de la primera.
         */
        fun mediaQueDescartaLasRaras(angulos: Collection<Double>): Double {
            // Un ángulo no se promedia como un número: con senos y cosenos, la media de
            // -170° y 170° es 180°, no 0.
            fun media(xs: Collection<Double>): Double {
                val s = xs.sumOf { sin(Math.toRadians(it)) }
                val c = xs.sumOf { cos(Math.toRadians(it)) }
                return Math.toDegrees(atan2(s, c))
            }

            // No differences means no deviation.
            if (angulos.isEmpty()) return 0.0
            val primera = media(angulos)
            val quedan = angulos.filter { abs(diferenciaAngular(it, primera)) <= RARA_GRADOS }
            // If every angle lies more than 40° from the first mean, that first mean is kept.
            return normalizarAngulo(if (quedan.isEmpty()) primera else media(quedan))
        }

        /** Diferencia entre dos ángulos, con signo, en [-180, 180]. */
        fun diferenciaAngular(a: Double, b: Double): Double = normalizarAngulo(a - b)

        /** Al intervalo [-180, 180]. */
        fun normalizarAngulo(a: Double): Double {
            // Kotlin's % keeps the dividend's sign, so -190 stays -190 and then becomes 170, while
            // 540 gives 180. Both 180 and -180 can come out.
            var x = a % 360.0
            if (x > 180.0) x -= 360.0
            if (x < -180.0) x += 360.0
            return x
        }

        /**
         * El rumbo horizontal del frente del teléfono, en grados [0, 360), a partir de la
         * matriz de rotación [r]. null si la matriz es corta o si el frente no tiene
         * componente horizontal suficiente.
         */
        fun rumboDelFrente(r: FloatArray): Double? {
            if (r.size < 9) return null
            // In a row-major matrix whose rows are east, north and up, these are the horizontal
            // parts of the device's top edge (Y) plus its back (-Z). The heading therefore holds
            // whether the phone lies flat or stands upright.
            val este = (r[1] - r[2]).toDouble()
            val norte = (r[4] - r[5]).toDouble()
            // Below 0.3 that direction points nearly straight up or down, and atan2 swings with
            // noise.
            if (Math.hypot(este, norte) < 0.3) return null
            // atan2 gives (-180, 180], which this shifts to [0, 360); -90 becomes 270.
            return (Math.toDegrees(Math.atan2(este, norte)) + 360.0) % 360.0
        }
    }
}

/**
 * Si la brújula está perturbada: la intensidad medida no es válida o se aparta de la
 * esperada más que [TOLERANCIA]; sin esperada válida, si la medida sale del rango 20–70 µT.
 */
fun brujulaPerturbada(intensidadMedidaUt: Double, intensidadEsperadaUt: Double): Boolean {
    // NaN, zero or negative readings count as disturbed.
    if (!intensidadMedidaUt.isFinite() || intensidadMedidaUt <= 0.0) return true
    if (!intensidadEsperadaUt.isFinite() || intensidadEsperadaUt <= 0.0) {
        // Sin referencia: se conserva el rango plausible del campo terrestre.
        return intensidadMedidaUt < 20.0 || intensidadMedidaUt > 70.0
    }
    // With 50 µT expected, readings from 32.5 to 67.5 µT are accepted.
    return kotlin.math.abs(intensidadMedidaUt - intensidadEsperadaUt) > intensidadEsperadaUt * TOLERANCIA
}

private const val TOLERANCIA = 0.35
