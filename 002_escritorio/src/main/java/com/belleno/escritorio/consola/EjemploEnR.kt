package com.belleno.escritorio.consola

/** Traduce un ejemplo en sintaxis Python a R, de forma aproximada. */
internal object EjemploEnR {
    fun de(codigo: String): String {
        // These are plain substring replacements, applied in order; only brackets holding no other
        // bracket become c(...).
        return codigo
            .replace("True", "TRUE")
            .replace("False", "FALSE")
            .replace("None", "NULL")
            // listas: [1, 2, 3] -> c(1, 2, 3) (no toca las funciones ya escritas como c(...))
            .replace(Regex("""\[([^\[\]]*)]"""), "c($1)")
    }
}
