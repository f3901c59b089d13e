package com.talbetec.data

/**
 * Catálogo de CRS disponibles para exportación. No es la lista completa de EPSG;
 * cubre lo más usado en trabajo forestal e inventarios.
 */
object CrsCatalog {

    /** Códigos CRS favoritos. */
    val favoritos: List<String> = listOf("AUTO:UTM", "EPSG:4326", "EPSG:3857", "ESRI:103598")

    /**
     * Built once on first use. Order matters: byCode returns the first match, and buscar keeps
     * this order.
     */
    val entries: List<CrsEntry> by lazy {
        val list = mutableListOf<CrsEntry>()
        list.add(CrsEntry("AUTO:UTM", "WGS 84 / UTM automática según ubicación", "Recomendada"))
        list.add(CrsEntry("EPSG:4326", "WGS 84 (geograficas lat/lon)", "Geograficas"))
        list.add(CrsEntry("EPSG:4269", "NAD83 (geograficas)", "Geograficas"))
        list.add(CrsEntry("EPSG:4267", "NAD27 (geograficas)", "Geograficas"))
        list.add(CrsEntry("EPSG:3857", "WGS 84 / Pseudo-Mercator (Web Mercator)", "Proyectadas"))
        list.add(CrsEntry("ESRI:103598", "GTM Guatemala Transversal de Mercator (WGS 84)", "Proyectadas"))
        for (zona in 1..60) {
            // Zone 1 gives EPSG:32601 and zone 60 gives EPSG:32660. The southern loop yields 32701
            // to 32760.
            list.add(CrsEntry("EPSG:${32600 + zona}", "WGS 84 / UTM zona ${zona}N", "UTM Norte"))
        }
        for (zona in 1..60) {
            list.add(CrsEntry("EPSG:${32700 + zona}", "WGS 84 / UTM zona ${zona}S", "UTM Sur"))
        }
        SistemasNacionales.todos.forEach { sn ->
            list.add(CrsEntry(sn.codigo, sn.nombre, sn.region, sn.paises))
        }
        list
    }

    fun byCode(code: String): CrsEntry? =
        entries.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }

    /**
     * Unknown codes fall back to the code itself.
     */
    fun nombre(code: String): String = byCode(code)?.name ?: code

    /**
     * Busca un CRS por nombre, código, categoría o claves, tolerante a tildes.
     */
    fun buscar(query: String): List<CrsEntry> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return entries
        // Keeps only the query's digits: "utm 17" gives "17", which matches both EPSG:32617 and
        // EPSG:32717.
        val soloDigitos = q.filter { it.isDigit() }
        return entries.filter { entry -> entry.coincideCon(q, soloDigitos) }
    }
}
