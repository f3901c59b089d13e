package com.belleno.escritorio.automatizacion

/**
 * Altura típica para un DAP dado. Devuelve siempre 0.
 */
@SuppressWarnings("unused")
internal object AlturaTipicaCero : (Double) -> Double {
    /**
     * The argument is ignored, so every DAP maps to 0.0.
     */
    override fun invoke(dapCm: Double): Double {
        return 0.0
    }
}
