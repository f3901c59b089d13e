package com.talbetec.data.georref

import java.io.InputStream

/**
 * Stream de un tramo de un [OrigenDeBytes] con un bufer de 64 KB. El bufer hace que cada
 * `read()` por byte no vuelva al origen.
 */
internal class TramoDeOrigen(
    private val origen: OrigenDeBytes,
    /** Posición absoluta de lectura en [origen] (bytes desde el inicio); avanza al rellenar el bufer. */
    private var posicion: Long,
    cuantos: Long,
) : InputStream() {

    /** Fin absoluto (exclusivo) del tramo, acotado a la longitud real del origen. */
    private val fin: Long = minOf(posicion + cuantos, origen.longitud)

    private val bufer = ByteArray(1 shl 16)   // 64 KB
    private var lleno = 0      // bytes válidos en el bufer
    private var leido = 0      // índice de lectura dentro de lleno

    /** Rellena el bufer desde [posicion]. false si no quedan bytes. */
    private fun rellenar(): Boolean {
        if (posicion >= fin) return false
        // The request is at most 65 536 bytes, so the Int cast cannot overflow, and it never reads
        // past fin.
        val pedir = minOf(bufer.size.toLong(), fin - posicion).toInt()
        val n = origen.leer(posicion, bufer, 0, pedir)
        // A zero or negative count ends the stream without advancing posicion.
        if (n <= 0) return false
        posicion += n
        lleno = n
        leido = 0
        return true
    }

    override fun read(): Int {
        if (leido >= lleno && !rellenar()) return -1
        // Masking returns 0–255, so byte 0xFF is not confused with the −1 end marker.
        return bufer[leido++].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (leido >= lleno && !rellenar()) return -1
        // Serves only what is already buffered, so it may return fewer than len bytes.
        val n = minOf(len, lleno - leido)
        System.arraycopy(bufer, leido, b, off, n)
        leido += n
        return n
    }

    override fun available(): Int =
        (lleno - leido) + minOf(Int.MAX_VALUE.toLong(), fin - posicion).toInt()
}
