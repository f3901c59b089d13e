package com.talbetec.data.georref

/**
 * Decodificador JPEG (DCTDecode), inyectado desde fuera. Devuelve píxeles ARGB, o null si no puede
 * decodificar.
 */
fun interface DecodificadorJpeg {
    /**
     * Undecodable input must yield null; callers handle that case.
     */
    fun decodificar(datos: ByteArray): ImagenArgb?
}
