/*
 * Pairs each choice of grid borders that carry coordinate labels with a stored key and a display
 * name, and turns a key back into its entry.
 */
package com.belleno.escritorio.cartostudio.composicion

/** Qué bordes llevan rótulos de coordenadas en una cuadrícula. */
enum class RotulosDeCuadricula(val clave: String, val nombre: String) {
    TODOS_LOS_BORDES("todos", "En los cuatro bordes"),
    ABAJO_E_IZQUIERDA("abajo_izquierda", "Abajo y a la izquierda"),
    ESQUINAS("esquinas", "Solo en las esquinas"),
    NINGUNO("ninguno", "Sin coordenadas");
    companion object { fun deClave(c: String?) = entries.firstOrNull { it.clave == c } ?: TODOS_LOS_BORDES }
}
