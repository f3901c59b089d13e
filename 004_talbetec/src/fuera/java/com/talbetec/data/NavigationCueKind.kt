/*
 * Declares a closed set of eight constants, with no fields or methods.
 */
package com.talbetec.data

enum class NavigationCueKind {
    INICIO,
    PROGRESO,
    CORRECCION,
    APROXIMACION,
    LLEGADA,
    VUELTA,
    SENAL_DEBIL,
    ESTADO,
}
