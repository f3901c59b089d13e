package com.talbetec.data.coordenadas

import java.util.Locale

/**
 * Mensaje interno del análisis. Se guarda la plantilla y los valores por
 * separado; [texto] los combina con el formato de la plantilla.
 */
data class Mensaje(
    val plantilla: String,
    val valores: List<Any> = emptyList(),
) {
    /**
     * Without values the template is returned as is, so a lone % needs no escaping.
     */
    fun texto(): String =
        if (valores.isEmpty()) plantilla
        else String.format(Locale.ROOT, plantilla, *valores.toTypedArray())
}
