package com.talbetec.data.coordenadas

import com.talbetec.data.GeoPoint

/**
 * Lo que el motor necesita saber del proyecto donde aterriza el archivo.
 */
data class ContextoDeCoordenadas(
    val crsDelProyecto: String? = null,
    val referencia: GeoPoint? = null,
)
