package com.talbetec.data

/** Resultado de procesar una muestra de ubicación durante la navegación. */
data class NavigationUpdate(
    val reading: NavigationReading,
    val cue: NavigationCue? = null
)
