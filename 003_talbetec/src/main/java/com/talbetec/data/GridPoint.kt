package com.talbetec.data

/** Un punto en coordenadas de grilla fraccionarias: x a lo ancho, y a lo alto. */
data class GridPoint(val x: Double, val y: Double)
