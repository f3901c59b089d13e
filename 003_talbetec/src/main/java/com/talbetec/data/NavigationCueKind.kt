/*
 * Categories of navigation cues, covering start, progress, correction, approach and arrival.
 */
package com.talbetec.data

enum class NavigationCueKind {
    INICIO,
    PROGRESO,
    CORRECCION,
    APROXIMACION,
    LLEGADA,
}
