/*
 * Decodes TIFF LZW lazily: producir takes one code from codigo, grows the dictionary and unpacks
 * that code's string into pila, and both read methods drain pila before decoding again. The
 * tables, code width and bit buffer are shared mutable state, so reads must be sequential.
 */
package com.talbetec.data.georref

import java.io.InputStream

/**
 * Decodificador LZW para GeoTIFF (códigos de longitud variable de 9 a 12 bits, códigos de borrado
 * 256 y fin 257, bits MSB primero). Envuelve el InputStream y entrega los bytes de salida.
 */
internal class FlujoLzwTiff(private val entrada: InputStream) : InputStream() {
    /**
     * The dictionary is stored as prefix chains: each code is an earlier code plus one byte, with
     * its first byte and length cached.
     */
    private val prefijo = IntArray(4096)
    private val sufijo = ByteArray(4096)
    private val primero = ByteArray(4096)
    private val longitud = IntArray(4096)
    private val pila = ByteArray(4097)
    private var enPila = 0
    private var siguiente = 258
    private var ancho = 9
    private var anterior = -1
    private var bits = 0L
    private var nBits = 0
    private var terminado = false
    private var leidoDePila = 0

    init {
        // Codes 0–255 are single-byte roots, and prefijo -1 ends the backward walk in apilar.
        for (i in 0 until 256) { sufijo[i] = i.toByte(); primero[i] = i.toByte(); prefijo[i] = -1; longitud[i] = 1 }
    }

    private fun codigo(): Int {
        while (nBits < ancho) {
            // Running out of input is treated as the end code 257.
            val b = entrada.read(); if (b < 0) return 257
            bits = (bits shl 8) or b.toLong(); nBits += 8
        }
        // For example, with nBits 13 and ancho 9, shifting right by 4 and masking 0x1FF takes the
        // oldest 9 pending bits.
        val c = ((bits shr (nBits - ancho)) and ((1L shl ancho) - 1)).toInt()
        nBits -= ancho; return c
    }

    private fun apilar(c: Int) {
        // pila is filled from the end backwards so that the string reads in order.
        var k = c; val n = longitud[k]; enPila = n; var i = n - 1
        while (k >= 0 && i >= 0) { pila[i--] = sufijo[k]; k = prefijo[k] }
    }

    private fun producir(): Boolean {
        if (terminado) return false
        var c = codigo()
        // A clear code resets the table, and consecutive clears are handled by recursing.
        if (c == 256) { siguiente = 258; ancho = 9; anterior = -1; c = codigo(); if (c == 256) return producir() }
        if (c == 257) { terminado = true; return false }
        if (anterior < 0) { if (c > 255) { terminado = true; return false }; apilar(c); anterior = c }
        else {
            if (c < siguiente) { apilar(c); agregar(anterior, primero[c]) }
            else if (c == siguiente) { agregar(anterior, primero[anterior]); apilar(c) }
            else { terminado = true; return false }
            anterior = c
        }
        leidoDePila = 0; return true
    }

    private fun agregar(pre: Int, b: Byte) {
        if (siguiente >= 4096) return
        prefijo[siguiente] = pre; sufijo[siguiente] = b; primero[siguiente] = primero[pre]
        longitud[siguiente] = longitud[pre] + 1; siguiente++
        if (siguiente == 511) ancho = 10 else if (siguiente == 1023) ancho = 11 else if (siguiente == 2047) ancho = 12
    }

    override fun read(): Int {
        if (leidoDePila >= enPila) { enPila = 0; if (!producir()) return -1 }
        return pila[leidoDePila++].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        var n = 0
        while (n < len) {
            if (leidoDePila >= enPila) { enPila = 0; if (!producir()) break }
            // Copies as much of the current string as fits, then decodes more.
            val c = minOf(len - n, enPila - leidoDePila)
            System.arraycopy(pila, leidoDePila, b, off + n, c); leidoDePila += c; n += c
        }
        return if (n == 0) -1 else n
    }

    override fun close() { entrada.close() }
}
