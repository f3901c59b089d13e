/*
 * Turns each ramp's anchor colors into any number of evenly spaced colors by linear interpolation
 * between neighbouring anchors; deClave maps a stored key back to a ramp and falls back to VERDES.
 */
package com.belleno.escritorio.cartostudio.simbologia

import java.awt.Color

/** Rampas del selector (se interpolan al número de clases pedido). */
enum class Rampas(val clave: String, val nombre: String, private val extremos: List<Int>) {
    VERDES("verdes", "Verdes", listOf(0xEDF8E9, 0xA1D99B, 0x31A354, 0x006D2C)),
    MARRONES("marrones", "Tierras", listOf(0xFFF7E1, 0xFDD49E, 0xD7954B, 0x8C510A)),
    AZULES("azules", "Azules", listOf(0xEFF3FF, 0x9ECAE1, 0x3182BD, 0x08519C)),
    ROJOS("rojos", "Rojos", listOf(0xFEE5D9, 0xFCAE91, 0xFB6A4A, 0xA50F15)),
    ROJO_A_VERDE("rojo_verde", "Rojo – amarillo – verde",
        listOf(0xD7191C, 0xFDAE61, 0xFFFFBF, 0xA6D96A, 0x1A9641)),
    ELEVACION("elevacion", "Elevación", listOf(0x1A9850, 0x91CF60, 0xD9EF8B, 0xFEE08B,
        0xFC8D59, 0x8C510A)),
    GRISES("grises", "Grises", listOf(0xF0F0F0, 0xBDBDBD, 0x737373, 0x252525));

    /** [n] colores interpolados entre los extremos. */
    fun colores(n: Int): List<Color> {
        val base = extremos.map { Color(it) }
        // Zero or negative n also returns this single middle anchor.
        if (n <= 1) return listOf(base[base.size / 2])
        return List(n) { i ->
            val t = i.toDouble() / (n - 1) * (base.size - 1)
            // At the last i, t equals base.size - 1, so the cap keeps a + 1 in range and f = 1
            // yields exactly the final anchor.
            val a = t.toInt().coerceAtMost(base.size - 2)
            val f = t - a
            val c0 = base[a]; val c1 = base[a + 1]
            Color(
                (c0.red + (c1.red - c0.red) * f).toInt(),
                (c0.green + (c1.green - c0.green) * f).toInt(),
                (c0.blue + (c1.blue - c0.blue) * f).toInt()
            )
        }
    }

    companion object {
        fun deClave(c: String?): Rampas = entries.firstOrNull { it.clave == c } ?: VERDES
    }
}
