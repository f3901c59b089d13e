package com.talbetec.data.georref

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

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

/** Lee exactamente [cuantos] bytes desde [posicion]. */
fun OrigenDeBytes.leerExacto(posicion: Long, cuantos: Int): ByteArray {
    require(cuantos >= 0) { "Longitud negativa" }
    // Checked as Long before reading, so a truncated file fails here with the declared sizes.
    if (posicion < 0 || posicion + cuantos > longitud)
        throw IOException("El archivo termina antes de lo que declara (posicion $posicion + $cuantos > $longitud)")
    val salida = ByteArray(cuantos)
    var hecho = 0
    // leer may return fewer bytes than requested, so reading repeats until the count is complete.
    while (hecho < cuantos) {
        val n = leer(posicion + hecho, salida, hecho, cuantos - hecho)
        // Treating 0 as an error keeps this loop from spinning forever.
        if (n <= 0) throw IOException("Lectura corta en la posicion ${posicion + hecho}")
        hecho += n
    }
    return salida
}

/** Un origen como flujo secuencial. */
fun OrigenDeBytes.flujo(posicion: Long, cuantos: Long): InputStream =
    TramoDeOrigen(this, posicion, cuantos)
