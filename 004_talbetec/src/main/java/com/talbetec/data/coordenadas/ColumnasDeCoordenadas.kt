package com.talbetec.data.coordenadas

import java.text.Normalizer
import java.util.Locale

/**
 * Heurística para sugerir, **a partir del nombre** de cada columna del
 * encabezado, qué significa.
 *
 * Los nombres de columna se normalizan a tokens y se les asignan los
 * [RolDeColumna] posibles. Funciona también con headers sin tildes o con
 * guiones bajos.
 */
object ColumnasDeCoordenadas {

    // Conjuntos de alias por rol.
    private val X = setOf(
        "x", "este", "easting", "east", "estes", "abscisa", "xutm", "utmx", "utme", "xcoord", "coordx",
    )
    private val Y = setOf(
        "y", "norte", "northing", "north", "ordenada", "yutm", "utmy", "utmn", "ycoord", "coordy",
    )
    private val LAT = setOf("lat", "latitud", "latitude", "lati", "latdd", "latdec", "latgd", "latitudn")
    private val LON = setOf(
        "lon", "long", "lng", "longitud", "longitude", "londd", "londec", "longdd", "longitudw", "longitudo",
    )
    private val COMBINADA = setOf(
        "coordenadas", "coordenada", "coordinates", "coords", "latlon", "latlong", "ubicacion",
        "location", "posicion", "gps", "xy",
    )
    private val ZONA = setOf("zona", "zone", "huso", "zonautm", "utmzone")
    private val HEMISFERIO = setOf("hemisferio", "hemisphere", "hemi")
    private val SISTEMA = setOf("crs", "epsg", "srs", "datum", "proyeccion", "projection", "sistema", "src")
    private val NOMBRE_FUERTE = setOf("nombre", "name", "etiqueta", "label", "rotulo", "descripcionpunto")
    private val NOMBRE_MEDIO = setOf(
        "punto", "pto", "pt", "point", "vertice", "vertex", "vert", "estacion", "est",
        "mojon", "hito", "arbol", "waypoint", "wpt",
    )
    private val NOMBRE_DEBIL = setOf("id", "codigo", "cod", "code", "clave", "numero", "num", "nro", "no", "n", "fid", "objectid")
    private val GRUPO_POLIGONO = setOf(
        "poligono", "polygon", "parcela", "parcel", "rodal", "lote", "predio", "finca", "area",
        "bloque", "sector", "unidad", "uc", "estrato", "potrero", "limite",
    )
    private val GRUPO_LINEA = setOf(
        "linea", "line", "tramo", "camino", "ruta", "track", "trocha", "quebrada", "rio", "brecha",
        "sendero", "cerco",
    )
    private val GRUPO_NEUTRO = setOf("grupo", "group", "feature", "objeto", "shape", "elemento", "entidad", "capa", "layer")
    private val ORDEN = setOf(
        "orden", "order", "secuencia", "seq", "sequence", "consecutivo", "correlativo",
        "nvertice", "novertice", "numvertice", "vertexindex",
    )
    private val ELEVACION = setOf("z", "elevacion", "elevation", "elev", "altitud", "altitude", "cota", "msnm", "alturamsnm")

    // Palabras que, acompañando a una letra suelta, la vuelven una abreviatura
    // válida (ej. "UTM X", "coord e").
    private val CON_LETRA = setOf("utm", "coord", "coordenada", "coordenadas", "crs", "m", "mts")

    /**
     * Tokeniza un encabezado: quita tildes, separa camelCase, baja a minúsculas
     * y parte por cualquier separador no alfanumérico. Conserva dígitos sueltos
     * (ej. "UTM zona 19S" → [utm, zona, 19s]).
     */
    fun palabras(encabezado: String): List<String> {
        // NFD separates accents into combining marks, which are then removed: "Ubicación" becomes
        // "Ubicacion".
        val sinTildes = Normalizer.normalize(encabezado.trim(), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
        // Runs before lowercasing and after accents are stripped, so "coordX" becomes "coord X";
        // it only splits at lower-to-upper ASCII boundaries.
        val conEspacios = sinTildes.replace("([a-z])([A-Z])".toRegex(), "$1 $2")
        return conEspacios.lowercase(Locale.ROOT)
            .split("[^a-z0-9°]+".toRegex())
            .filter { it.isNotBlank() }
    }

    enum class SugerenciaDeGrupo { POLIGONO, LINEA, NEUTRA }

    /** Sugiere un tipo de geometría por nombre de grupo. */
    fun sugerenciaDeGrupo(encabezado: String): SugerenciaDeGrupo {
        val p = palabras(encabezado).toSet()
        return when {
            // If a header has both polygon and line words, the polygon suggestion wins.
            p.any { it in GRUPO_POLIGONO } -> SugerenciaDeGrupo.POLIGONO
            p.any { it in GRUPO_LINEA } -> SugerenciaDeGrupo.LINEA
            else -> SugerenciaDeGrupo.NEUTRA
        }
    }

    /**
     * Clasifica una columna en **todos** los roles posibles (no uno solo).
     * Si hay señales de X y de Y a la vez se propone [RolDeColumna.COMBINADA]
     * en lugar de ambas. Devuelve los roles sin duplicados, en el orden en que
     * se detectan.
     */
    fun candidatos(encabezado: String): List<RolDeColumna> {
        val p = palabras(encabezado)
        if (p.isEmpty()) return emptyList()
        val unica = p.size == 1
        // Lets a lone letter count only when everything after it is a unit or coordinate word, or
        // the header mentions UTM or coord. "X (m)" gives [x, m] and qualifies; "x promedio" does
        // not.
        val conLetra = unica || p.drop(1).all { it in CON_LETRA } || p.any { it == "utm" || it.startsWith("coord") }
        val out = mutableListOf<RolDeColumna>()

        val tieneLat = p.any { it in LAT }
        val tieneLon = p.any { it in LON }
        // "lat/lon" gives [lat, lon], so it becomes one combined column rather than two roles.
        if (tieneLat && tieneLon) out.add(RolDeColumna.COMBINADA)
        if (tieneLat && !tieneLon) out.add(RolDeColumna.LATITUD)
        if (tieneLon && !tieneLat) out.add(RolDeColumna.LONGITUD)

        // A bare "x" or "e" counts only by position, so a stray letter in a longer header is not
        // read as easting.
        val esX = p.any { it in X && it != "x" } ||
            (conLetra && p.first() == "x") ||
            (p.size == 2 && p[1] == "x" && p[0] in CON_LETRA) ||
            (conLetra && p.first() == "e") ||
            (p.size == 2 && p[1] == "e" && p[0] in CON_LETRA)
        val esY = p.any { it in Y && it != "y" } ||
            (conLetra && p.first() == "y") ||
            (p.size == 2 && p[1] == "y" && p[0] in CON_LETRA) ||
            (conLetra && p.first() == "n") ||
            (p.size == 2 && p[1] == "n" && p[0] in CON_LETRA)
        when {
            // One header naming both axes, such as "Este/Norte", is proposed as a single combined
            // column.
            esX && esY -> out.add(RolDeColumna.COMBINADA) // X/Y se resuelven a combinada
            esX -> out.add(RolDeColumna.X)
            esY -> out.add(RolDeColumna.Y)
            else -> if (p.any { it in COMBINADA } && !tieneLat && !tieneLon) out.add(RolDeColumna.COMBINADA)
        }

        if (p.any { it in ZONA }) out.add(RolDeColumna.ZONA)
        if (p.any { it in HEMISFERIO }) out.add(RolDeColumna.HEMISFERIO)
        if (p.any { it in SISTEMA }) out.add(RolDeColumna.SISTEMA)
        when {
            p.any { it in ORDEN } -> out.add(RolDeColumna.ORDEN)
            // A header that is only "vertice" counts as ordering; it also matches a
            // medium-strength name word, so it gets both roles.
            setOf("vertice", "vertex", "vert").contains(p.first()) && p.size == 1 -> out.add(RolDeColumna.ORDEN)
        }
        when {
            p.any { it in NOMBRE_FUERTE } -> out.add(RolDeColumna.NOMBRE)
            // Weak words such as "n" or "id" count only as the first of at most two tokens. A lone
            // "N" is therefore proposed as both Y and name.
            p.any { it in NOMBRE_MEDIO } ||
                (unica && NOMBRE_DEBIL.contains(p.first())) ||
                (p.size <= 2 && NOMBRE_DEBIL.contains(p.first())) -> out.add(RolDeColumna.NOMBRE)
        }
        if (p.any { it in GRUPO_POLIGONO || it in GRUPO_LINEA || it in GRUPO_NEUTRO }) out.add(RolDeColumna.GRUPO)
        if (p.any { it in ELEVACION && it != "z" } ||
            (conLetra && p.first() == "z") ||
            (p.size == 2 && p[1] == "z" && p[0] in CON_LETRA)
        ) out.add(RolDeColumna.ELEVACION)

        // COMBINADA can be added twice; distinct keeps the first occurrence, which preserves
        // detection order.
        return out.distinct()
    }

    /** Confianza numérica de que la columna sea el nombre: 3 fuerte, 2 media, 1 débil. */
    fun fuerzaDeNombre(encabezado: String): Int {
        val p = palabras(encabezado)
        return when {
            // Headers with no name words, including empty ones, still score 1.
            p.any { it in NOMBRE_FUERTE } -> 3
            p.any { it in NOMBRE_MEDIO } -> 2
            else -> 1
        }
    }
}
