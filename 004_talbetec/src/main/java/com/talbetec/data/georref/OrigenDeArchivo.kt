/*
 * Serves positioned reads from a file opened read-only, with its length taken once at
 * construction. Reads are synchronized so that no other read can move the shared file position
 * between seek and read.
 */
package com.talbetec.data.georref

import java.io.File
import java.io.RandomAccessFile

/** Origen de bytes sobre un archivo, por acceso aleatorio. */
class OrigenDeArchivo(archivo: File) : OrigenDeBytes {
    private val acceso = RandomAccessFile(archivo, "r")
    override val longitud: Long = acceso.length()

    @Synchronized
    override fun leer(posicion: Long, destino: ByteArray, desde: Int, cuantos: Int): Int {
        if (posicion >= longitud || posicion < 0) return 0
        acceso.seek(posicion)
        val n = acceso.read(destino, desde, minOf(cuantos.toLong(), longitud - posicion).toInt())
        return if (n < 0) 0 else n
    }

    override fun close() = acceso.close()
}
