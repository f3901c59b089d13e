/*
 * Serves positioned reads by copying from an in-memory array. A position outside the array yields
 * 0, and a request past the end is cut to the bytes that remain.
 */
package com.talbetec.data.georref

/** Origen de bytes sobre un arreglo en memoria. */
class OrigenEnMemoria(private val bytes: ByteArray) : OrigenDeBytes {
    override val longitud: Long get() = bytes.size.toLong()

    override fun leer(posicion: Long, destino: ByteArray, desde: Int, cuantos: Int): Int {
        if (posicion >= bytes.size || posicion < 0) return 0
        val n = minOf(cuantos.toLong(), bytes.size - posicion).toInt()
        System.arraycopy(bytes, posicion.toInt(), destino, desde, n)
        return n
    }
}
