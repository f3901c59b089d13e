package com.belleno.escritorio.analisis

import java.text.Normalizer

/** Utilidades de texto compartidas. */
object Texto {

    /**
     * Quita acentos y la ñ convirtiendola en n, y pasa a minusculas.
     * Sirve para comparar nombres sin importar tildes: "caqueta" = "Caquetá".
     */
    fun plano(s: String): String {
        // NFD splits each accented letter into its base letter plus combining marks, so dropping
        // \p{M} turns "á" into "a" and "ñ" into "n".
        val sinAcentos = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
        return sinAcentos.lowercase()
    }
}
