package com.talbetec.data

/**
 * Suaviza la lectura del AR: se "jala" del valor mostrado hacia el objetivo
 * con un tope de cambio por lectura.
 *
 * Cuando la coordenada mejora (objetivo menor), se usa un tope distinto
 * al de cuando empeora.
 */
class RadioSuavizado(
    // Fracción máxima de movimiento (vs. el valor actual) por lectura cuando
    // la coordenada empeora o queda igual (estable).
    private val fraccionMaximaPorLectura: Double = 0.20,

    // Fracción máxima cuando la coordenada mejora.
    private val fraccionMaximaAlMejorar: Double = 0.35,

    private val pasoMinimoM: Double = 0.3
) {
    private var mostrado: Double = Double.NaN

    fun reset() {
        mostrado = Double.NaN
    }

    fun valor(): Double = mostrado

    fun actualizar(objetivoM: Double): Double {
        // Non-finite or non-positive readings leave the value unchanged. Before the first valid
        // reading that value is NaN.
        if (objetivoM.isInfinite() || objetivoM.isNaN() || objetivoM <= 0.0) return mostrado
        if (mostrado.isInfinite() || mostrado.isNaN()) {
            mostrado = objetivoM
        } else {
            val delta = objetivoM - mostrado        // <0 = mejora = radio bajando
            val mejorando = delta < 0.0
            val fraccion = if (mejorando) fraccionMaximaAlMejorar else fraccionMaximaPorLectura
            // Example: shown 10 m, target 4 m (improving). The cap is max(0.3, 10*0.35) = 3.5, so
            // the value becomes 6.5 m.
            val tope = maxOf(pasoMinimoM, mostrado * fraccion)
            mostrado += delta.coerceIn(-tope, tope)
            // The shown value never drops below 1 m after smoothing.
            if (mostrado < 1.0) mostrado = 1.0
        }
        return mostrado
    }
}
