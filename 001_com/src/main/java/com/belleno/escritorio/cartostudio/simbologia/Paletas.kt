/*
 * Holds a fixed list of categorical colors and a helper that turns a Color into its hex text
 * through aHex.
 */
package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.render.aHex
import java.awt.Color

/**
 * Paleta categórica de colores y su conversión a hexadecimal.
 */
object Paletas {
    /**
     * Twenty RGB integers, each mapped to an opaque Color, because Color(int) ignores any alpha
     * bits.
     */
    val CATEGORICA: List<Color> = listOf(
        0x2E7D32, 0xC17F24, 0x1F78B4, 0xB9572F, 0x6A3D9A, 0x8C6D31, 0x33A02C, 0xE31A1C,
        0x17BECF, 0x7F4F24, 0xB2DF8A, 0xFB9A99, 0xFDBF6F, 0xCAB2D6, 0x5E6B3A, 0xA6CEE3,
        0x9C27B0, 0x4E342E, 0xF0B429, 0x00695C,
    ).map { Color(it) }

    fun hex(c: Color): String = c.aHex()
}
