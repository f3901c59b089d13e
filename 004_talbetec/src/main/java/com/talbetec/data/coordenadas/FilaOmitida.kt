package com.talbetec.data.coordenadas

/** Una fila que no se importó, con el motivo. */
data class FilaOmitida(
    val fila: Int,
    val motivo: Mensaje,
)
