package com.talbetec.data

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Escala con el zoom para los iconos del mapa.
 *
 * A partir de [ZOOM_TAMANO_COMPLETO] la escala vale 1 y los iconos se dibujan a su
 * tamaño elegido; por debajo se achican de forma continua, sin bajar de
 * [FACTOR_MINIMO].
 */
object EscalaDeIconos {

    /** Zoom al que el icono alcanza su tamaño completo. */
    const val ZOOM_TAMANO_COMPLETO = 17.0

    /** Ritmo de decaimiento: 2^(RITMO·(zoom − ZOOM_TAMANO_COMPLETO)). */
    const val RITMO = 0.7

    /** Tamaño mínimo (fracción) para que un icono quede legible. */
    const val FACTOR_MINIMO = 0.22

    /** Fracción del tamaño definitivo para el [zoom] dado. 1 a partir del nivel de referencia. */
    fun factor(zoom: Double): Double = when {
        // A NaN or infinite zoom draws icons at full size.
        !zoom.isFinite() -> 1.0
        // Example: zoom 15 gives 2^(-1.4) ≈ 0.38. The 0.22 floor is reached near zoom 13.9.
        zoom >= ZOOM_TAMANO_COMPLETO -> 1.0
        else -> 2.0.pow(RITMO * (zoom - ZOOM_TAMANO_COMPLETO)).coerceIn(FACTOR_MINIMO, 1.0)
    }

    /**
     * Lado en píxeles ENTEROS PARES, como mínimo 2. Un múltiplo de 2 alinea el centro
     * del sprite al píxel entero.
     */
    fun ladoPx(tamanoDp: Int, densidad: Float, zoom: Double): Int {
        val bruto = tamanoDp * densidad * factor(zoom)
        // Example: 24 dp × 2.0 × 0.38 ≈ 18.2 px, so 2 × round(9.1) = 18.
        return max(2, 2 * (bruto / 2.0).roundToInt())
    }
}
