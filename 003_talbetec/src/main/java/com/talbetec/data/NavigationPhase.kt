/*
 * Navigation states, from no destination through active or paused to reached or cancelled.
 */
package com.talbetec.data

enum class NavigationPhase {
    SIN_DESTINO,
    DESTINO_SELECCIONADO,
    ACTIVA,
    PAUSADA,
    ALCANZADO,
    CANCELADA,
}
