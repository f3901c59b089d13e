package com.talbetec.data.georref

import java.io.Closeable

/**
 * Un origen de bytes posicionable, del que se piden tramos sueltos.
 */
interface OrigenDeBytes : Closeable {
    val longitud: Long
    /**
     * Returns how many bytes were copied at desde. Out-of-range positions give 0.
     */
    fun leer(posicion: Long, destino: ByteArray, desde: Int, cuantos: Int): Int
    /**
     * Closing does nothing unless an implementation overrides it.
     */
    override fun close() {}
}
