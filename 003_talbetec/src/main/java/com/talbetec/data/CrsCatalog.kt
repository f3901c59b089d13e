package com.talbetec.data

/**
 * Catálogo de sistemas de coordenadas ofrecidos en la app.
 *
 * La implementación cubre:
 *  - "AUTO:UTM" (UTM automática según ubicación)
 *  - EPSG:4326 (WGS84 geográficas), EPSG:4269 (NAD83), EPSG:4267 (NAD27),
 *    EPSG:3857 (Pseudo-Mercator web)
 *  - UTM Norte 32601..32660 (zonas 1N..60N) y UTM Sur 32701..32760 (zonas 1S..60S)
 */
object CrsCatalog {

    /**
     * These codes must exist in entries so byCode resolves them.
     */
    val favoritos: List<String> = listOf("AUTO:UTM", "EPSG:4326", "EPSG:3857")

    /** Catálogo completo construido en forma perezosa. */
    val entries: List<CrsEntry> by lazy {
        buildList {
            add(CrsEntry("AUTO:UTM", "WGS 84 / UTM automática según ubicación", "Recomendada"))
            add(CrsEntry("EPSG:4326", "WGS 84 (geograficas lat/lon)", "Geograficas"))
            add(CrsEntry("EPSG:4269", "NAD83 (geograficas)", "Geograficas"))
            add(CrsEntry("EPSG:4267", "NAD27 (geograficas)", "Geograficas"))
            add(CrsEntry("EPSG:3857", "WGS 84 / Pseudo-Mercator (Web Mercator)", "Proyectadas"))
            // Zone z maps to code 32600 + z, so zone 19N is EPSG:32619 and, below, 19S is
            // EPSG:32719.
            for (z in 1..60) add(CrsEntry("EPSG:${32600 + z}", "WGS 84 / UTM zona ${z}N", "UTM Norte"))
            for (z in 1..60) add(CrsEntry("EPSG:${32700 + z}", "WGS 84 / UTM zona ${z}S", "UTM Sur"))
        }
    }

    /**
     * Trims the input and ignores case, so " epsg:4326" resolves; unknown codes give null.
     */
    fun byCode(code: String): CrsEntry? =
        entries.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }

    /**
     * Falls back to the code as given when it is not in the catalog.
     */
    fun nombre(code: String): String = byCode(code)?.name ?: code

    fun buscar(query: String): List<CrsEntry> {
        val q = query.trim().lowercase()
        // A blank query returns the whole catalog.
        if (q.isEmpty()) return entries
        // Compares the query's digits alone, so "zona 19" matches EPSG:32619 and EPSG:32719.
        val soloDigitos = q.filter(Char::isDigit)
        return entries.filter { e ->
            e.name.lowercase().contains(q) ||
            e.code.lowercase().contains(q) ||
            (soloDigitos.isNotEmpty() && e.code.contains(soloDigitos))
        }
    }
}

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
