/*
 * Lists the roles a layer can take in the cleanup, each with a lookup key, a display name and a
 * one-line explanation. The companion maps a stored key back to its role.
 */
package com.belleno.escritorio.cartostudio.preparacion

/**
 * Qué papel tiene cada capa en el arreglo.
 */
enum class Papel(
    val clave: String,
    val nombre: String,
    val explicacion: String
) {
    /**
     * Every key is written in lower case with no spaces, which deClave depends on when it compares
     * normalized input.
     */
    LIMITE("limite", "Límite", "El contorno del área: lo demás se ajusta a él."),
    LIMITE_INTERIOR("limite_interior", "Límite interior",
        "Un área dentro de otra, como la de corta anual dentro de la de manejo: se ajusta al límite de fuera."),
    COBERTURA("cobertura", "Cobertura", "Sus polígonos llenan el límite: no puede haber huecos ni encimas."),
    ZONA("zona", "Zona", "Polígonos dentro del límite que no lo llenan: protección, pendientes fuertes, plantaciones."),
    REGIONAL("regional", "Capa regional", "Cubre mucho más que el área del plan: se recorta al límite."),
    LINEA_DE_BORDE("linea_de_borde", "Línea del lindero", "Una línea que va por el límite, como una ronda: se pega a él."),
    LINEAS("lineas", "Líneas", "Caminos, ríos, senderos: se pegan al lindero los extremos que llegan a él."),
    PUNTOS("puntos", "Puntos", "Se avisa de los que caen fuera del límite."),
    COPIA("copia", "Copia de otra capa", "Sus elementos ya están en otra capa: no se toca."),
    SIN_TOCAR("sin_tocar", "Sin tocar", "Se deja como está.");

    companion object {
        /**
         * Matching ignores surrounding spaces and capital letters, so " Zona " gives ZONA. An
         * unknown key gives null rather than an error.
         */
        fun deClave(clave: String) = entries.firstOrNull { it.clave == clave.trim().lowercase() }
    }
}
