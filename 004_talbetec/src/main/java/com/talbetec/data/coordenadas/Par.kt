package com.talbetec.data.coordenadas

/** Una fila con los valores de sus dos columnas ya resueltos. */
private class Par(
    val fila: ImportadorDeCoordenadas.FilaDeDatos,
    val a: Double,
    val b: Double,
    val conSignoA: Boolean,
    val conSignoB: Boolean,
    val zona: SistemaEnTexto.Zona?,
)
