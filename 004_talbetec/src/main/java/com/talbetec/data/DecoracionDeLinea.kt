package com.talbetec.data

import kotlin.math.max

/**
 * Tipo de decoración repetida a lo largo de una línea.
 *
 * [soloAlFinal] indica que conviene dibujarla una sola vez al terminar el
 * trazo, en lugar de repetirla a lo largo.
 */
enum class DecoracionDeLinea(val soloAlFinal: Boolean = false) {
    FLECHA,
    FLECHA_FINAL(soloAlFinal = true),
    EQUIS,
    MARCA,
    DIENTE,
    TRIANGULO,
    CIRCULO,
    PUNTO;

    /**
     * Separación entre dos motivos consecutivos en píxeles, proporcional al
     * grosor y con un mínimo fijo en píxeles para cada motivo.
     */
    fun separacionPx(grosorPx: Float): Float {
        // Widths under 1 px count as 1 px. Example: FLECHA at 3 px gives max(48, 70) = 70 px, at 6
        // px it gives 96 px, so the fixed minimum only governs thin lines.
        val g = grosorPx.coerceAtLeast(1f)
        return when (this) {
            FLECHA, FLECHA_FINAL -> max(16f * g, 70f)
            EQUIS -> max(9f * g, 36f)
            MARCA -> max(5f * g, 18f)
            DIENTE -> max(4f * g, 14f)
            TRIANGULO -> max(6f * g, 24f)
            CIRCULO -> max(9f * g, 34f)
            PUNTO -> max(4.5f * g, 16f)
        }
    }

    /** Radio/semilado del motivo en píxeles. */
    fun radioPx(grosorPx: Float): Float {
        // Same 1 px floor as the spacing. Example: FLECHA_FINAL at 2 px gives max(6, 9) = 9 px.
        val g = grosorPx.coerceAtLeast(1f)
        return when (this) {
            FLECHA -> max(2.2f * g, 7f)
            FLECHA_FINAL -> max(3.0f * g, 9f)
            EQUIS -> max(1.6f * g, 5f)
            MARCA -> max(1.8f * g, 6f)
            DIENTE -> max(1.8f * g, 6f)
            TRIANGULO -> max(1.6f * g, 6f)
            CIRCULO -> max(1.7f * g, 6f)
            PUNTO -> max(1.2f * g, 4.5f)
        }
    }
}
