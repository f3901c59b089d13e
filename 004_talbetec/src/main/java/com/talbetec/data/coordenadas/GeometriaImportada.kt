package com.talbetec.data.coordenadas

/**
 * Tipo de geometría que se construye con lo importado.
 */
enum class GeometriaImportada { PUNTOS, LINEAS, POLIGONOS }
