/*
 * Defines three line groups, each carrying its readable name text.
 */
package com.talbetec.data

enum class GrupoDeLinea(val nombre: String) {
    RAYAS("Rayas y puntos"),
    FIGURAS("Con figuras"),
    FORMAS("Formas del trazo")
}
