package com.talbetec.data.coordenadas

/**
 * Parámetros elegidos para leer un archivo. Cada campo es opcional.
 */
data class OpcionesDeCoordenadas(
    /** Hoja elegida. */
    val hoja: Int? = null,
    /** Índice de la fila que contiene los encabezados, o [SIN_ENCABEZADO]. */
    val filaEncabezado: Int? = null,
    /** Mapa explícito rol→índice de columna. */
    val columnas: Map<RolDeColumna, Int>? = null,
    /** Sistema de coordenadas explícito (código EPSG). */
    val epsg: Int? = null,
    /** Geometría detectada, si la hay. */
    val geometria: GeometriaImportada? = null,
    /** Leer todas las hojas en vez de una sola. */
    val todasLasHojas: Boolean = false,
) {
    /**
     * Set filaEncabezado to this value to say the file has no header row. A null value instead
     * leaves the header row unchosen.
     */
    companion object {
        /** Sin fila de encabezados. */
        const val SIN_ENCABEZADO = -1
    }
}
