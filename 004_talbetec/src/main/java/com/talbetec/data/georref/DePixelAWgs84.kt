package com.talbetec.data.georref

/** Convierte una columna/fila del pixel raster a latitud/longitud WGS84 (en grados). */
fun interface DePixelAWgs84 { fun convertir(px: Double, py: Double): DoubleArray }
