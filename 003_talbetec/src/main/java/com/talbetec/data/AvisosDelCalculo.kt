package com.talbetec.data

/** Ordena los avisos por el ordinal de su gravedad, de mayor a menor. */
fun List<Aviso>.porGravedad(): List<Aviso> = sortedByDescending { it.gravedad.ordinal }
