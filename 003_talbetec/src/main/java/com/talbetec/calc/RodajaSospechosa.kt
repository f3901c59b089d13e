package com.talbetec.calc

/** Una rodaja que el programa señala como posiblemente incorrecta. */
data class RodajaSospechosa(
    val alturaM: Double,
    val diametroCm: Double,
    val motivo: MotivoSospecha,
    /** Diámetro esperado, si se pudo estimar. */
    val esperadoCm: Double?,
) {
    /** Razón del diámetro tomado contra el esperado; null si no hay estimación positiva. */
    private val razon: Double? = esperadoCm?.takeIf { it > 0.0 }?.let { diametroCm / it }

    /** Lectura muy por encima de la esperada: puede sobrar un dígito (ej. 48,5 leído en vez de 4,85). */
    val pareceUnDigitoDeMas: Boolean get() = razon != null && razon!! in 6.0..15.0

    /** Lectura muy por debajo de la esperada: puede faltar un dígito (ej. 13 leído en vez de 130). */
    val pareceUnDigitoDeMenos: Boolean get() = razon != null && razon!! in (1.0 / 15.0)..(1.0 / 6.0)
}
