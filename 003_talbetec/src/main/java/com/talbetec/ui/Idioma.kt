package com.talbetec.ui

/**
 * Idiomas soportados por la UI, cada uno con su código.
 */
enum class Idioma(val codigo: String) {
    /**
     * codigo is what resolvedAppLanguage returns. ES is the fallback language.
     */
    ES("es"),
    EN("en"),
    PT("pt"),
}
