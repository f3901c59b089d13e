package com.belleno.escritorio.proyecto

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.talbetec.data.GeoPoint
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ajuste del límite de una unidad con una capa del proyecto.
 *
 * Aquí casamos la unidad con un polígono de esa capa.
 * Salida: geometría GeoJSON MultiPolygon WGS84.
 */
object LimiteDeUnidad {

    /** Tope de vértices de una geometría limpia. */
    const val MAXIMO_DE_VERTICES = 20_000

    /**
     * Deja la geometría como la app: MultiPolygon WGS84, anillos cerrados,
     * coordenadas redondeadas y dentro del tope de vértices. "" si algo no es válido.
     */
    fun limpio(g: JSONObject?): String {
        if (g == null) return ""
        val coords = g.optJSONArray("coordinates") ?: return ""
        val poligonos = when (g.optString("type")) {
            "Polygon" -> listOf(coords)
            "MultiPolygon" -> (0 until coords.length()).map { coords.optJSONArray(it) }
            else -> return ""
        }
        var vertices = 0
        val multi = JSONArray()
        for (pol in poligonos) {
            // One empty polygon rejects the whole geometry, not just that polygon.
            if (pol == null || pol.length() == 0) return ""
            val anillos = JSONArray()
            for (r in 0 until pol.length()) {
                val anillo = anilloLimpio(pol.optJSONArray(r)) ?: return ""
                vertices += anillo.length()
                anillos.put(anillo)
            }
            multi.put(anillos)
        }
        // The cap includes each ring's closing point.
        if (multi.length() == 0 || vertices > MAXIMO_DE_VERTICES) return ""
        return JSONObject().put("type", "MultiPolygon").put("coordinates", multi).toString()
    }

    /** El anillo como está escrito en un GeoJSON: [lon, lat], primer punto = último. */
    private fun anilloLimpio(a: JSONArray?): JSONArray? {
        if (a == null) return null
        val puntos = mutableListOf<Pair<Double, Double>>()
        for (k in 0 until a.length()) {
            val p = a.optJSONArray(k) ?: return null
            val lon = p.optDouble(0)
            val lat = p.optDouble(1)
            if (lon.isInfinite() || lon.isNaN()) return null
            // optDouble gives NaN for a missing or non-numeric value, so short points are rejected
            // here too.
            if (lat.isInfinite() || lat.isNaN() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
            puntos += redondo(lon) to redondo(lat)
        }
        // The comparison runs after rounding, so a ring whose ends differ only past 8 decimals
        // counts as already closed. Open rings get their first point appended.
        if (puntos.isNotEmpty() && puntos.first() != puntos.last()) puntos += puntos.first()
        // A closed triangle is the smallest valid ring: 3 corners plus the repeated first point.
        if (puntos.size < 4) return null
        val anillo = JSONArray()
        for ((lon, lat) in puntos) anillo.put(JSONArray().put(lon).put(lat))
        return anillo
    }

    /**
     * The value is kept to 8 decimals, e.g. 12.3456789012 becomes 12.3456789.
     */
    private fun redondo(v: Double): Double = Math.round(v * 1e8) / 1e8

    /** Los anillos de una geometría como [lat, lon]. Vacío si no hay geometría. */
    private fun anillos(geometria: String): List<List<List<GeoPoint>>> {
        if (geometria.isBlank()) return emptyList()
        // This expects the MultiPolygon nesting that limpio produces. Other JSON throws here.
        val coords = JSONObject(geometria).getJSONArray("coordinates")
        return (0 until coords.length()).map { i ->
            val pol = coords.getJSONArray(i)
            (0 until pol.length()).map { r ->
                val anillo = pol.getJSONArray(r)
                (0 until anillo.length()).map { k ->
                    val punto = anillo.getJSONArray(k)
                    // GeoJSON stores latitude at index 1 and longitude at index 0.
                    GeoPoint(punto.getDouble(1), punto.getDouble(0))
                }
            }
        }
    }

    /**
     * La superficie real de una geometría en hectáreas. Usa polygonAreaSquareMeters
     * y respeta los huecos.
     */
    fun areaHa(geometria: String): Double {
        var m2 = 0.0
        for (pol in anillos(geometria)) {
            val exterior = com.talbetec.data.polygonAreaSquareMeters(pol.first())
            val huecos = pol.drop(1).sumOf { com.talbetec.data.polygonAreaSquareMeters(it) }
            // Holes larger than the exterior give 0 rather than a negative area.
            m2 += (exterior - huecos).coerceAtLeast(0.0)
        }
        // 1 ha is 10,000 m², so 25,000 m² gives 2.5.
        return m2 / 10_000.0
    }

    /**
     * ¿Esta coordenada cae DENTRO de la geometría?
     *
     * Ray casting sobre el anillo exterior, y un hueco resta: dentro de un hueco
     * el punto NO está.
     */
    fun contiene(geometria: String, lat: Double, lon: Double): Boolean =
        anillos(geometria).any { pol ->
            dentroDelAnillo(pol.first(), lat, lon) &&
                pol.drop(1).none { dentroDelAnillo(it, lat, lon) }
        }

    private fun dentroDelAnillo(anillo: List<GeoPoint>, lat: Double, lon: Double): Boolean {
        var dentro = false
        var j = anillo.size - 1
        for (i in anillo.indices) {
            val a = anillo[i]; val b = anillo[j]
            // Only edges that straddle the point's latitude count, so b.lat never equals a.lat in
            // the division. The closing edge of a closed ring has zero length and never flips.
            if (((a.lat > lat) != (b.lat > lat)) &&
                (lon < (b.lon - a.lon) * (lat - a.lat) / (b.lat - a.lat) + a.lon)
            ) dentro = !dentro
            j = i
        }
        return dentro
    }

    /**
     * Une varias geometrías en una sola MultiPolygon WGS84, limpia.
     *
     * "" si no hay ninguna.
     */
    fun unir(geometrias: List<String>): String {
        val todos = JSONArray()
        for (g in geometrias.filter { it.isNotBlank() }) {
            // Each input is read as MultiPolygon coordinates, and its polygons are appended
            // unchanged. limpio then checks the vertex cap against the combined total.
            val c = JSONObject(g).getJSONArray("coordinates")
            for (i in 0 until c.length()) todos.put(c.getJSONArray(i))
        }
        if (todos.length() == 0) return ""
        return limpio(JSONObject().put("type", "MultiPolygon").put("coordinates", todos))
    }

    /** Los polígonos válidos de una capa como candidatos; los que no se leen se saltan. */
    fun candidatosDe(capa: CapaCarto): List<Candidato> =
        capa.elementos.mapNotNull { f ->
            if (f.tipo != "poligono") return@mapNotNull null
            // Malformed JSON throws, and the feature is then skipped.
            val g = runCatching { limpio(JSONObject(f.geometryJson)) }.getOrDefault("")
            if (g.isBlank()) return@mapNotNull null
            val atributos = runCatching {
                val j = JSONObject(f.attributesJson)
                j.keySet().associateWith { j.opt(it)?.toString() ?: "" }
            }.getOrDefault(emptyMap())
            Candidato(f.nombre.ifBlank { capa.nombre }, capa.nombre, atributos, g, areaHa(g))
        }

    /** Un polígono de la capa, listo para mostrar y para guardar. */
    data class Candidato(
        val nombre: String,
        val capa: String,
        val atributos: Map<String, String>,
        val geometria: String,
        val areaHa: Double,
    ) {
        val etiqueta: String
            get() {
                // Locale.US forces a dot as the decimal separator.
                val ha = String.format(Locale.US, "%.2f ha", areaHa)
                val datos = atributos.entries.filter { it.value.isNotBlank() }
                    .take(3).joinToString(", ") { "${it.key}=${it.value}" }
                return "$nombre · $ha" + if (datos.isNotBlank()) " ($datos)" else ""
            }
    }

    /** minúsculas, sin tildes, separadores a un espacio: "Unidad_12" igual a "unidad 12". */
    private fun normal(t: String): String =
        Normalizer.normalize(t, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    private val PALABRAS_DE_UNIDAD = setOf(
        "unidad", "unidades", "uc", "rodal", "rodales",
        "unit", "stand", "lote", "bloque")

    private val CAMPOS_DE_NUMERO = setOf("num", "numero", "no", "nro")

    private fun campoDeUnidad(campo: String): Boolean {
        val n = normal(campo)
        if (n in CAMPOS_DE_NUMERO) return true
        // "Num_Rodal" becomes "num rodal", which contains "rodal", so it is a unit field.
        return n.split(" ").any { it in PALABRAS_DE_UNIDAD }
    }

    /** El número que cierre el nombre: "Rodal 12" es 12, "Rodal 120" es 120. */
    private fun numeroAlFinal(t: String): Int? =
        Regex("(\\d+)\\s*$").find(normal(t))?.groupValues?.get(1)?.toIntOrNull()

    /** El valor de un campo como número entero, sea "12" o "12.0". */
    private fun numeroDelValor(v: String): Int? {
        val d = v.trim().replace(',', '.').toDoubleOrNull()
        // Only whole numbers from 0 to 999999 are accepted: "12,0" gives 12 and "12.5" gives null.
        if (d != null) return if (d == kotlin.math.floor(d) && d in 0.0..999999.0) d.toInt() else null
        // Non-numeric text falls back to its trailing digits: "UC 7" gives 7.
        return numeroAlFinal(v)
    }

    /**
     * ¿El polígono corresponde a la unidad?
     *
     * Probamos en orden, del más a menos firme:
     *  1. el nombre del polígono es el nombre de la unidad,
     *  2. algún valor de atributo es EXACTAMENTE el nombre de la unidad,
     *  3. hay un campo-número de unidad cuyo valor es el número que cierra el nombre.
     */
    fun coincide(nombreUnidad: String, c: Candidato): Boolean {
        val n = normal(nombreUnidad)
        // Without this, a blank name would match every candidate whose name is blank.
        if (n.isBlank()) return false
        if (normal(c.nombre) == n) return true
        if (c.atributos.values.any { normal(it) == n }) return true
        // The number rule applies only when the unit name ends in digits.
        val numero = numeroAlFinal(nombreUnidad) ?: return false
        return c.atributos.any { (k, v) ->
            campoDeUnidad(k) && numeroDelValor(v) == numero
        }
    }

    /**
     * Asigna a cada unidad su polígono.
     *
     * Una unidad recibe un polígono solo si casa con uno solo, y ese polígono no
     * casa con ninguna otra unidad.
     */
    fun emparejar(unidades: List<CensoRodal>, candidatos: List<Candidato>): Map<String, Candidato> {
        val porUnidad = unidades.associate { u ->
            u.id to candidatos.filter { coincide(u.nombre, it) }
        }
        // Counts are keyed by Candidato equality, so two candidates that are equal in every field
        // count together as one key.
        val usos = porUnidad.values.flatten().groupingBy { it }.eachCount()
        return porUnidad.mapNotNull { (id, lista) ->
            val unico = lista.singleOrNull() ?: return@mapNotNull null
            // A polygon matched by two units has a count of 2, so neither unit gets it, even when
            // it is each unit's only match.
            if (usos[unico] == 1) id to unico else null
        }.toMap()
    }
}
