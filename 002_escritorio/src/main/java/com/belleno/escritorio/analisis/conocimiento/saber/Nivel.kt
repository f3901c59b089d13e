package com.belleno.escritorio.analisis.conocimiento.saber

/**
 * Nivel de profundidad con el que se desea la explicación. El usuario puede
 * bajar o subir de nivel respecto al que trae por defecto el programa.
 */
enum class Nivel(val etiqueta: String) {
    BASICO("básico"),
    NORMAL("normal"),
    A_FONDO("a fondo");

    /**
     * Steps down one level and stays at BASICO once there.
     */
    fun masSimple(): Nivel = when (this) {
        A_FONDO -> NORMAL
        else -> BASICO
    }

    /**
     * Mirrors masSimple and stops at A_FONDO.
     */
    fun masHondo(): Nivel = when (this) {
        BASICO -> NORMAL
        else -> A_FONDO
    }
}
