package com.talbetec.data

/**
 * Formato de coordenadas: grados decimales, grados-minutos-segundos (GMS) o UTM.
 */
enum class CoordFormat { DECIMAL, GMS, UTM }
