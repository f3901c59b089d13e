package com.talbetec.calc

/** Una rodaja del fuste: altura (m) y diámetro (cm). */
data class SeccionFuste(
    val alturaM: Double,
    val diametroCm: Double,
    /** true = diámetro medido con corteza; false = sin corteza. */
    val conCorteza: Boolean = true,
)
