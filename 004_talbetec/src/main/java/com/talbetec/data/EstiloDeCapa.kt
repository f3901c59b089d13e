package com.talbetec.data

import java.text.Normalizer

/**
 * Id de una capa de puntos a partir de su [nombre]: en minúsculas, sin tildes, con `_` en lugar de
 * lo que no sea letra o número y con el prefijo `puntos_`.
 */
fun idDeCapaDePuntos(nombre: String): String {
    // NFD splits accented letters into base letter plus mark, which \p{M} strips: "Árbol 1"
    // becomes "puntos_arbol_1".
    val slug = nombre.trim()
        .lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace("\\p{M}+".toRegex(), "")
        .replace("[^a-z0-9]+".toRegex(), "_")
        .trim('_')
    // Names with no a-z or digits all share "puntos_sin_nombre".
    return "puntos_" + slug.ifBlank { "sin_nombre" }
}
