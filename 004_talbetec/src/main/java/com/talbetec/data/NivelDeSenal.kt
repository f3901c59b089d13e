package com.talbetec.data

// Nivel de señal del GPS.
enum class NivelDeSenal { SIN_SOLUCION, BAJA, MEDIA, BUENA }
