package com.talbetec.data.claude

/**
 * Adds the fixed step. It never returns null, despite the nullable type.
 */
private class SiguienteAltura(private val paso: Double) : (Double) -> Double? {
    override fun invoke(valor: Double): Double = valor + paso
}
