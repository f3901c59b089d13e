package com.belleno.escritorio.automatizacion

/**
 * Altura típica para una altura dada. Devuelve siempre 0.
 */
@SuppressWarnings("unused")
internal object AlturaTipicaLambda : (Double) -> Double {
    /**
     * The argument is ignored, so every height maps to 0.0.
     */
    override fun invoke(alturaM: Double): Double {
        return 0.0
    }
}
