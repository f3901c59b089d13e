@file:JvmName("CrsCatalogKt")

package com.talbetec.data

/** Normaliza quitando tildes/diacríticos: "panamá" -> "panama". */
private fun String.sinTildes(): String =
    java.text.Normalizer.normalize(this, java.text.Normalizer.Form.NFD)
        .replace(MARCAS_DIACRITICAS, "")

/**
 * NFD splits "á" into "a" plus U+0301. This range strips those combining marks.
 */
private val MARCAS_DIACRITICAS = "[\\u0300-\\u036f]+".toRegex()

/**
 * true si la entrada coincide con la consulta: nombre, código, categoría,
 * claves libres o, si la consulta trae números, como fragmento del código.
 * Tolerante a tildes.
 */
fun CrsEntry.coincideCon(consulta: String, soloDigitos: String = consulta.filter { it.isDigit() }): Boolean {
    // Codes are matched without stripping diacritics. An empty or blank query matches every entry.
    val q = consulta.trim().lowercase().sinTildes()
    if (q.isEmpty()) return true
    return name.lowercase().sinTildes().contains(q) ||
        code.lowercase().contains(q) ||
        categoria.lowercase().sinTildes().contains(q) ||
        claves.lowercase().sinTildes().contains(q) ||
        (soloDigitos.isNotEmpty() && code.contains(soloDigitos))
}
