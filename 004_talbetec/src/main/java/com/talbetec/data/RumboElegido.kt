package com.talbetec.data

/**
 * El rumbo elegido (en grados, si lo hay) y de DÓNDE salió.
 */
data class RumboElegido(val grados: Double?, val fuente: FuenteDeRumbo)
