package com.talbetec.data

// Un satélite que el chip dice ver: constelación, C/N0 (dB-Hz), elevación, si se usa en el fix
// y la frecuencia de portadora (Hz), si se conoce.
data class SateliteVisto(val constelacion: Int, val cn0DbHz: Double, val elevacionGrados: Double, val usado: Boolean, val portadoraHz: Double? = null)
