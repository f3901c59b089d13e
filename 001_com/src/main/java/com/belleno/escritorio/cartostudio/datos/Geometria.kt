/*
 * Converts GeoJSON text to and from JTS geometries, all built by one shared factory with SRID
 * 4326, and sorts geometries into families. Reading runs deGeoJson → deObjeto, which dispatches on
 * "type" and builds shapes through coord, coordenadas, linea, anillo and poligono; unreadable
 * members are dropped instead of failing the whole parse. Writing runs aGeoJson → aObjeto, which
 * mirrors the same types with par, lista and anillos. claseDe and claseComun reduce one geometry
 * or a selection to a single Clase.
 */
package com.belleno.escritorio.cartostudio.datos

import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.MultiLineString
import org.locationtech.jts.geom.MultiPoint
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel

/**
 * Conversión entre geometrías JTS (EPSG:4326, lon/lat) y GeoJSON. El GeoJSON
 * se lee/escribe a mano con org.json.
 */
object Geometria {

    /** Factoría única en CRS WGS84 (SRID 4326). */
    val fabrica: GeometryFactory = GeometryFactory(PrecisionModel(), 4326)

    /**
     * Parsea GeoJSON (Geometry o Feature) a una geometría JTS, o null si está
     * vacío o no es interpretable.
     */
    fun deGeoJson(texto: String?): Geometry? {
        if (texto.isNullOrBlank()) return null
        // runCatching turns JSON syntax errors, and any exception thrown while building, into
        // null; the takeIf also returns null for results that parse but are empty, such as a
        // MultiPoint whose points were all unreadable.
        return runCatching {
            deObjeto(JSONObject(texto))
        }.getOrNull()?.takeIf { !it.isEmpty }
    }

    /**
     * A Feature recurses into its "geometry". Each `return null` inside the branches exits the
     * whole function when "coordinates" is not an array. An unknown type also gives null.
     */
    fun deObjeto(o: JSONObject): Geometry? {
        return when (o.optString("type")) {
            "Feature" -> o.optJSONObject("geometry")?.let { deObjeto(it) }
            "Point" -> punto(o.opt("coordinates") as? JSONArray ?: return null)
            "MultiPoint" -> {
                val ps = o.opt("coordinates") as? JSONArray ?: return null
                fabrica.createMultiPoint(puntos(ps).toTypedArray())
            }
            "LineString" -> linea(o.opt("coordinates") as? JSONArray ?: return null)
            "MultiLineString" -> {
                val arr = o.opt("coordinates") as? JSONArray ?: return null
                fabrica.createMultiLineString(
                    (0 until arr.length()).mapNotNull { linea(arr.optJSONArray(it)) }.toTypedArray(),
                )
            }
            "Polygon" -> poligono(o.opt("coordinates") as? JSONArray ?: return null)
            "MultiPolygon" -> {
                val arr = o.opt("coordinates") as? JSONArray ?: return null
                fabrica.createMultiPolygon(
                    (0 until arr.length()).mapNotNull { poligono(arr.optJSONArray(it)) }.toTypedArray(),
                )
            }
            "GeometryCollection" -> {
                val geoms = o.optJSONArray("geometries") ?: return null
                fabrica.createGeometryCollection(
                    (0 until geoms.length()).mapNotNull { geoms.optJSONObject(it)?.let(::deObjeto) }.toTypedArray(),
                )
            }
            else -> null
        }
    }

    private fun coord(p: JSONArray?): Coordinate? {
        // Only the first two numbers are read, so any extra value such as altitude is discarded.
        if (p == null || p.length() < 2) return null
        val x = p.optDouble(0)
        val y = p.optDouble(1)
        // optDouble yields NaN for missing or non-numeric entries, so this rejects those as well
        // as infinities.
        if (x.isNaN() || x.isInfinite() || y.isNaN() || y.isInfinite()) return null
        return Coordinate(x, y)
    }

    /**
     * Points that cannot be read are skipped rather than failing the MultiPoint.
     */
    private fun puntos(a: JSONArray): List<Point> =
        (0 until a.length()).mapNotNull { coord(a.optJSONArray(it))?.let(fabrica::createPoint) }

    private fun punto(a: JSONArray): Point? = coord(a)?.let(fabrica::createPoint)

    private fun coordenadas(a: JSONArray?): Array<Coordinate> {
        if (a == null) return emptyArray()
        val out = mutableListOf<Coordinate>()
        for (i in 0 until a.length()) {
            // Only consecutive repeats are collapsed: [[0,0],[0,0],[1,1]] gives two coordinates,
            // while [[0,0],[1,1],[0,0]] keeps all three.
            coord(a.optJSONArray(i))?.let { c ->
                if (out.isEmpty() || !out.last().equals2D(c)) out.add(c)
            }
        }
        return out.toTypedArray()
    }

    private fun linea(a: JSONArray?): LineString? {
        val cs = coordenadas(a)
        // The count is taken after deduplication, so [[1,1],[1,1]] collapses to one coordinate and
        // yields null.
        return if (cs.size >= 2) fabrica.createLineString(cs) else null
    }

    private fun anillo(a: JSONArray?): LinearRing? {
        var cs = coordenadas(a)
        if (cs.size < 3) return null
        // An open ring is closed by appending a copy of its first point: [[0,0],[1,0],[1,1]]
        // becomes four coordinates.
        if (!cs.first().equals2D(cs.last())) cs = cs + cs.first().copy()
        // An already-closed triangle such as [[0,0],[1,0],[0,0]] still has only three coordinates
        // and is rejected here.
        if (cs.size < 4) return null
        // If the factory throws while building the ring, the ring becomes null instead of the
        // exception propagating.
        return runCatching { fabrica.createLinearRing(cs) }.getOrNull()
    }

    private fun poligono(a: JSONArray?): Polygon? {
        if (a == null || a.length() == 0) return null
        // An unreadable exterior discards the whole polygon, while unreadable holes are dropped
        // one by one.
        val exterior = anillo(a.optJSONArray(0)) ?: return null
        val huecos = (1 until a.length()).mapNotNull { anillo(a.optJSONArray(it)) }
        return fabrica.createPolygon(exterior, huecos.toTypedArray())
    }

    // ---- Escritura GeoJSON --------------------------------------------------

    /** Serializa una geometría a su texto GeoJSON. */
    fun aGeoJson(g: Geometry): String = aObjeto(g).toString()

    /**
     * The single types are matched before the multi types, and anything unmatched is written as a
     * GeometryCollection that recurses into each member. A LinearRing is a LineString, so it is
     * written as "LineString".
     */
    fun aObjeto(g: Geometry): JSONObject {
        return when (g) {
            is Point -> JSONObject().put("type", "Point").put("coordinates", par(g.coordinate))
            is LineString -> JSONObject().put("type", "LineString").put("coordinates", lista(g.coordinates))
            is Polygon -> JSONObject().put("type", "Polygon").put("coordinates", anillos(g))
            is MultiPoint -> JSONObject().put("type", "MultiPoint").put(
                "coordinates",
                JSONArray().also { arr -> for (i in 0 until g.numGeometries) arr.put(par(g.getGeometryN(i).coordinate)) },
            )
            is MultiLineString -> JSONObject().put("type", "MultiLineString").put(
                "coordinates",
                JSONArray().also { arr -> for (i in 0 until g.numGeometries) arr.put(lista(g.getGeometryN(i).coordinates)) },
            )
            is MultiPolygon -> JSONObject().put("type", "MultiPolygon").put(
                "coordinates",
                JSONArray().also { arr -> for (i in 0 until g.numGeometries) arr.put(anillos(g.getGeometryN(i) as Polygon)) },
            )
            else -> JSONObject().put("type", "GeometryCollection").put(
                "geometries",
                JSONArray().also { arr -> for (i in 0 until g.numGeometries) arr.put(aObjeto(g.getGeometryN(i))) },
            )
        }
    }

    /**
     * Only x and y are written, so any Z value does not round-trip.
     */
    private fun par(c: Coordinate) = JSONArray().put(c.x).put(c.y)

    private fun lista(cs: Array<Coordinate>): JSONArray =
        JSONArray().also { arr -> cs.forEach { arr.put(par(it)) } }

    private fun anillos(p: Polygon): JSONArray {
        val arr = JSONArray()
        // The exterior ring is written first and the holes after it, which is the order poligono
        // reads them back.
        arr.put(lista(p.exteriorRing.coordinates))
        for (i in 0 until p.numInteriorRing) arr.put(lista(p.getInteriorRingN(i).coordinates))
        return arr
    }

    // ---- Agregados --------------------------------------------------------

    /** Familia de geometría de un elemento. */
    enum class Clase { PUNTO, LINEA, POLIGONO, MIXTA, VACIA }

    fun claseDe(g: Geometry?): Clase {
        if (g == null || g.isEmpty) return Clase.VACIA
        return when (g) {
            is Point, is MultiPoint -> Clase.PUNTO
            is LineString, is MultiLineString -> Clase.LINEA
            is Polygon, is MultiPolygon -> Clase.POLIGONO
            else -> {
                // Members are classified recursively and empty ones are ignored. For example,
                // Point plus MultiPoint gives PUNTO, while Point plus LineString gives MIXTA.
                val clases = (0 until g.numGeometries).map { claseDe(g.getGeometryN(it)) }.toSet()
                clases.filterNot { it == Clase.VACIA }.singleOrNull() ?: Clase.MIXTA
            }
        }
    }

    /** Clase común de una selección; MIXTA si se mezclan familias. */
    fun claseComun(clases: Collection<Clase>): Clase {
        // VACIA entries are ignored, so {PUNTO, VACIA} gives PUNTO, and an empty or all-VACIA
        // collection gives VACIA.
        val distintas = clases.toSet().filterNot { it == Clase.VACIA }
        return when (distintas.size) {
            0 -> Clase.VACIA
            1 -> distintas.single()
            else -> Clase.MIXTA
        }
    }
}
