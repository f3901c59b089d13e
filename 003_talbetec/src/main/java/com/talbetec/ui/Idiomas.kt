package com.talbetec.ui

import java.util.Locale

/**
 * For ES the caller's Spanish text is returned, since it is the catalog key.
 */
fun Traduccion.textoDe(idioma: Idioma, espanol: String): String = when (idioma) {
    Idioma.ES -> espanol
    Idioma.EN -> en
    Idioma.PT -> pt
}

/** Resuelve el código "en" / "es" / "pt" a un [Idioma]; otro valor usa el idioma del sistema. */
fun idiomaResuelto(configured: String): Idioma = when (configured.lowercase()) {
    "es" -> Idioma.ES
    "en" -> Idioma.EN
    "pt" -> Idioma.PT
    else -> when (Locale.getDefault().language.lowercase()) {
        "pt" -> Idioma.PT
        "en" -> Idioma.EN
        else -> Idioma.ES
    }
}

/** Resuelve el código de idioma a usar ("es", "en" o "pt"). */
fun resolvedAppLanguage(configured: String): String = idiomaResuelto(configured).codigo

/** Localiza una cadena de español a EN/PT. */
fun traducirUi(valor: String, idioma: Idioma): String {
    // Spanish and blank strings need no lookup and are returned unchanged.
    if (idioma == Idioma.ES || valor.isBlank()) return valor
    // Busca la cadena recortada en el catálogo; si no está, traduce por frases.
    val traduccion = CATALOGO_TRADUCCION[valor.trim()] ?: return traducirPorFrases(valor, idioma)
    // Conserva espacios/saltos externos.
    val prefijo = valor.takeWhile { it.isWhitespace() }
    val sufijo = valor.takeLastWhile { it.isWhitespace() }
    // Only the trimmed text is translated. For "  Guardar\n", the "  " prefix and "\n" suffix are
    // kept around the translation.
    return prefijo + traduccion.textoDe(idioma, valor.trim()) + sufijo
}
