/*
 * Loads two gzipped GeoJSON resources bundled with the app, one of countries and one of
 * subdivisions, each on first use. Each one becomes a list of places plus an STR-tree keyed by
 * their bounding boxes. Point lookups ask the tree for candidate boxes, then prefer a polygon that
 * covers the point and fall back to the nearest candidate. View queries return every place whose
 * box meets the view envelope. A fixed map translates country names into Spanish.
 */
package com.belleno.escritorio.cartostudio.geo

import com.belleno.escritorio.cartostudio.datos.Geometria
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.index.strtree.STRtree

/**
 * Capa de referencia que viaja en la app: polígonos offline (países y
 * subdivisiones) sin servidor. Lee un GeoJSON comprimido
 * empaquetado en recursos, lo analiza en memoria (org.json) y
 * lo indexa en un STRtree.
 */
object Referencia {

    /** Un polígono de referencia con su clave legible. */
    class Lugar(
        val nombre: String,
        val pais: String,
        val geometria: Geometry,
    )

    /**
     * Holds the places together with their index; the tree is built before a Juego is returned, so
     * later code only queries it.
     */
    private class Juego(
        val lugares: List<Lugar>,
        val indice: STRtree,
    )

    /**
     * The file is read and parsed on the first access of each set; each file uses its own property
     * keys for name and country.
     */
    private val paises: Juego by lazy { cargar("paises.geojson.gz", "NAME", "ISO_A3") }
    private val divisiones: Juego by lazy { cargar("divisiones.geojson.gz", "name", "admin") }

    private fun cargar(recurso: String, campoNombre: String, campoPais: String): Juego {
        // A missing resource yields an empty list and an already built tree, so every query
        // returns empty or null instead of failing.
        val stream = Referencia::class.java.getResourceAsStream("/cartostudio/referencia/$recurso")
            ?: return Juego(emptyList(), STRtree().apply { build() })
        // The whole file is decompressed into memory as UTF-8 text before JSON parsing.
        val texto = stream.use { String(GZIPInputStream(it).readBytes(), Charsets.UTF_8) }
        val raiz = JSONObject(texto)
        val arreglo = raiz.optJSONArray("features") ?: JSONArray()
        val lugares = mutableListOf<Lugar>()
        val indice = STRtree()
        for (i in 0 until arreglo.length()) {
            // Features without an object, a geometry or a geometry that Geometria can read are
            // skipped; missing properties give empty strings through optString.
            val f = arreglo.optJSONObject(i) ?: continue
            val g = f.optJSONObject("geometry") ?: continue
            val geom = Geometria.deObjeto(g) ?: continue
            val props = f.optJSONObject("properties") ?: JSONObject()
            val lugar = Lugar(
                nombre = props.optString(campoNombre),
                pais = props.optString(campoPais),
                geometria = geom,
            )
            lugares.add(lugar)
            // Only the envelope is indexed, so tree queries return box matches, not exact polygon
            // hits.
            indice.insert(geom.envelopeInternal, lugar)
        }
        indice.build()
        return Juego(lugares, indice)
    }

    fun paisEn(lon: Double, lat: Double): Lugar? = en(paises, lon, lat)

    fun divisionEn(lon: Double, lat: Double): Lugar? = en(divisiones, lon, lat)

    /** Países cuya caja se intersecta con la vista. */
    fun paisesEn(env: Envelope): List<Lugar> = dentro(paises, env)

    /** Divisiones cuya caja se intersecta con la vista. */
    fun divisionesEn(env: Envelope): List<Lugar> = dentro(divisiones, env)

    /**
     * Checks only the countries set, and reading it triggers that set's loading.
     */
    val disponible: Boolean get() = paises.lugares.isNotEmpty()

    /**
     * For lon -80, lat 10 with no covering polygon and no box containing the point, the window
     * -80.5..-79.5 by 9.5..10.5 is searched; the nearest match wins, or null if none.
     */
    private fun en(j: Juego, lon: Double, lat: Double): Lugar? {
        val punto = Geometria.fabrica.createPoint(Coordinate(lon, lat))
        val candidatos = j.indice.query(Envelope(lon, lon, lat, lat)) as List<Lugar>
        // covers counts boundary points as inside; an exception thrown by the geometry test counts
        // as not covering.
        candidatos.firstOrNull { runCatching { it.geometria.covers(punto) }.getOrDefault(false) }
            ?.let { return it }
        // Sin cobertura exacta (p. ej. en el mar): el más cercano.
        candidatos.minByOrNull { it.geometria.distance(punto) }?.let { return it }
        // Ampliar por si la caja fue pequeña.
        val ampliada = j.indice.query(
            Envelope(lon - 0.5, lon + 0.5, lat - 0.5, lat + 0.5),
        ) as List<Lugar>
        return ampliada.minByOrNull { it.geometria.distance(punto) }
    }

    /**
     * Results are box intersections in tree order, so a polygon itself may lie outside the view.
     */
    private fun dentro(j: Juego, env: Envelope): List<Lugar> =
        j.indice.query(env) as List<Lugar>

    /** Nombres de país al español. */
    fun nombreEnEspanol(nombre: String): String = ESPANOL[nombre] ?: nombre

    /**
     * Keys must match the NAME property exactly, including abbreviated forms such as "Dominican
     * Rep.".
     */
    private val ESPANOL = mapOf(
        "Mexico" to "México", "Belize" to "Belice", "Panama" to "Panamá",
        "Dominican Rep." to "República Dominicana", "Haiti" to "Haití",
        "Jamaica" to "Jamaica", "Cuba" to "Cuba", "Bahamas" to "Bahamas",
        "Puerto Rico" to "Puerto Rico", "United States of America" to "Estados Unidos",
        "Canada" to "Canadá", "Colombia" to "Colombia", "Venezuela" to "Venezuela",
        "Ecuador" to "Ecuador", "Peru" to "Perú", "Brazil" to "Brasil",
        "Bolivia" to "Bolivia", "Paraguay" to "Paraguay", "Uruguay" to "Uruguay",
        "Argentina" to "Argentina", "Chile" to "Chile", "Guyana" to "Guyana",
        "Suriname" to "Surinam", "Trinidad and Tobago" to "Trinidad y Tobago",
        "Cayman Is." to "Islas Caimán", "Turks and Caicos Is." to "Islas Turcas y Caicos",
        "Falkland Is." to "Islas Malvinas", "Spain" to "España",
        "Portugal" to "Portugal", "France" to "Francia",
        "United Kingdom" to "Reino Unido", "Germany" to "Alemania",
        "Italy" to "Italia", "Greenland" to "Groenlandia",
        "Barbados" to "Barbados", "Saint Lucia" to "Santa Lucía",
        "Grenada" to "Granada", "Dominica" to "Dominica",
        "St. Vin. and Gren." to "San Vicente y las Granadinas",
        "Antigua and Barb." to "Antigua y Barbuda",
        "St. Kitts and Nevis" to "San Cristóbal y Nieves",
        "U.S. Virgin Is." to "Islas Vírgenes (EE. UU.)",
        "British Virgin Is." to "Islas Vírgenes Británicas",
        "Aruba" to "Aruba", "Cura\u00e7ao" to "Curazao",
    )
}
