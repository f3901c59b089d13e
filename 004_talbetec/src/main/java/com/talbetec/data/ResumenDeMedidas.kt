package com.talbetec.data

/**
 * Resumen agregado de las mediciones en revisión: cuántas medidas hay, cuántas con indicio de
 * multitrayecto, cuántas con fase válida y los saltos de ciclo de la sesión.
 */
data class ResumenDeMedidas(
    val medidas: Int,
    /** Cuántas medidas vinieron con indicio de multitrayecto. */
    val conMultitrayecto: Int,
    /** Cuántas se integraron sobre una fase válida. */
    val conFaseValida: Int,
    /** Saltos de ciclo en la sesión. */
    val saltosDeCiclo: Int,
    /** AGC (dB), si se conoce. */
    val agcDb: Double? = null,
) {
    /** Proporción 0–1 de medidas con indicio de multitrayecto. 0 si no hay medidas. */
    val fraccionConMultitrayecto: Double
        get() = if (medidas > 0) conMultitrayecto.toDouble() / medidas else 0.0
}
