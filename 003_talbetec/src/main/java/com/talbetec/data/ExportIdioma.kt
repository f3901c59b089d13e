package com.talbetec.data

/**
 * Idiomas con los que se exportan textos del expediente.
 */
enum class ExportIdioma {
    ES,
    EN,
    PT;

    companion object {
        /** Idioma de export según un código de idioma; español por defecto. */
        fun deCodigo(language: String): ExportIdioma =
            when {
                // This is a case-insensitive prefix match: "en-US" gives EN, and an empty or
                // unknown code gives ES.
                language.lowercase().startsWith("en") -> EN
                language.lowercase().startsWith("pt") -> PT
                else -> ES
            }
    }
}
