package com.talbetec.data

import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

import net.sf.geographiclib.Geodesic
import net.sf.geographiclib.GeodesicMask
import net.sf.geographiclib.PolygonArea

import org.json.JSONArray
import org.json.JSONObject

fun formatLatLon(point: GeoPoint): String =
    "%.5f, %.5f".format(Locale.US, point.lat, point.lon)

fun formatAccuracy(accuracy: Double?): String {
    if (accuracy == null) return "Sin dato"
    // Below 1 m one decimal is kept, so 0.46 shows as 0.5 instead of rounding to 0.
    return if (accuracy < 1.0) "± %.1f m".format(accuracy) else "± %.0f m".format(accuracy)
}

/**
 * Muestra la coordenada proyectada según la CRS activa: GTM o zona UTM.
 */
fun formatUtm(point: GeoPoint, crs: String? = null): String {
    if (esGtm(crs)) {
        val g = wgs84ToGtm(point)
        return "GTM • E %.0f • N %.0f".format(Locale.US, g.x, g.y)
    }
    // With no CRS, the zone comes from the point's own longitude.
    val utm = if (crs != null) utmForCrs(point, crs) else wgs84ToUtm(point)
    return "Zona %d%s • E %.0f • N %.0f".format(Locale.US, utm.zone, utm.hemisphere, utm.easting, utm.northing)
}

/** Nombre legible de la proyección a partir del código EPSG activo. */
fun crsDisplayName(crs: String): String {
    // If there is no "EPSG:" prefix, the whole string is parsed, so "32615" also works. "AUTO:UTM"
    // and names give null.
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
    return when {
        crs.equals("AUTO:UTM", ignoreCase = true) -> "WGS 84 / UTM automática según ubicación"
        esGtm(crs) -> "GTM Guatemala Transversal de Mercator (WGS 84)"
        // A null code never falls inside the range, so code!! cannot throw here.
        code in 32601..32660 -> "UTM zona ${code!! - 32600} Norte (WGS 84)"
        code in 32701..32760 -> "UTM zona ${code!! - 32700} Sur (WGS 84)"
        code == 4326 -> "WGS 84 geografico (latitud/longitud)"
        code == 3857 -> "Web Mercator (EPSG:3857)"
        else -> crs.ifBlank { "WGS 84 geografico (latitud/longitud)" }
    }
}

/* ── Formateo de coordenadas por CRS ─────────────────────────────────────── */

/** Coordenada formateada con etiquetas en la CRS activa. */
fun formatCoordinateForCrs(point: GeoPoint, crs: String): String {
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
    return when {
        esGtm(crs) -> {
            val g = wgs84ToGtm(point)
            "GTM  E %.1f  N %.1f".format(Locale.US, g.x, g.y)
        }
        code == 4326 || code == 4269 || code == 4267 ->
            "Lat %.6f  Lon %.6f".format(Locale.US, point.lat, point.lon)
        code == 3857 -> {
            val p = projectForCrs(point, crs)
            "X %.1f  Y %.1f m".format(Locale.US, p.x, p.y)
        }
        else -> {
            // Codes that are neither UTM nor one of those above fall back to automatic UTM.
            val u = utmForCrs(point, crs)
            "%d%s %s  E %.1f  N %.1f".format(
                Locale.US, u.zone, utmBandLetterStr(point.lat), u.hemisphere, u.easting, u.northing
            )
        }
    }
}

/** Valor para copiar/compartir: sin etiquetas de eje. */
fun coordinateClipboardValueForCrs(point: GeoPoint, crs: String): String {
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
    return when {
        esGtm(crs) -> {
            val g = wgs84ToGtm(point)
            "%.1f, %.1f".format(Locale.US, g.x, g.y)
        }
        code == 4326 || code == 4269 || code == 4267 ->
            "%.6f, %.6f".format(Locale.US, point.lat, point.lon)
        code == 3857 -> {
            val p = projectForCrs(point, crs)
            "%.1f, %.1f".format(Locale.US, p.x, p.y)
        }
        else -> {
            val u = utmForCrs(point, crs)
            "%d%s %s %.1f, %.1f".format(
                Locale.US,
                u.zone,
                utmBandLetterStr(point.lat),
                u.hemisphere,
                u.easting,
                u.northing
            )
        }
    }
}

/** Letra de banda UTM (8° de latitud), C..X; vacía fuera de 80°S..84°N. */
fun utmBandLetterStr(lat: Double): String {
    if (lat < -80.0 || lat > 84.0) return ""
    val letters = "CDEFGHJKLMNPQRSTUVWXX"
    // Example: lat 14.6 gives (94.6 / 8) = 11.8, truncated to index 11, which is 'P'. Lat 84 gives
    // index 20, the second 'X'.
    val i = ((lat + 80.0) / 8.0).toInt().coerceIn(0, letters.length - 1)
    return letters[i].toString()
}

/** Zona UTM + letra de banda, p.ej. "15J". */
fun utmZoneLabel(point: GeoPoint): String {
    val utm = wgs84ToUtm(point)
    return "${utm.zone}${utmBandLetterStr(point.lat)}"
}

/** Coordenada GTM o UTM completa, con E y N rellenados a 7 dígitos. */
fun formatUtmFull(point: GeoPoint, crs: String? = null): String {
    if (esGtm(crs)) {
        val g = wgs84ToGtm(point)
        // Zero-padded to 7 characters, so 450123.4 prints as "0450123".
        return "GTM  E %07.0f  N %07.0f".format(Locale.US, g.x, g.y)
    }
    val utm = if (crs != null) utmForCrs(point, crs) else wgs84ToUtm(point)
    return "%d%s %s  E %07.0f  N %07.0f".format(
        Locale.US, utm.zone, utmBandLetterStr(point.lat), utm.hemisphere, utm.easting, utm.northing
    )
}

/** Coordenada UTM en la zona que contiene [point] según su longitud. */
fun wgs84ToUtm(point: GeoPoint): UtmCoordinate =
    wgs84ToUtmZone(point, floorToZone(point.lon), point.lat >= 0.0)

/** Proyecta [point] sobre la zona UTM explícita indicada (aunque quede fuera de su franja natural). */
fun wgs84ToUtmZone(point: GeoPoint, zone: Int, north: Boolean): UtmCoordinate {
    val trm = ProyeccionExacta.utm(zone, north)
    val enp = ProyeccionExacta.adelante(trm, point)
    return UtmCoordinate(zone, if (north) "N" else "S", enp[0], enp[1])
}

/** Zona UTM oficial (1..60) que contiene la longitud dada, por truncación. */
private fun floorToZone(lon: Double): Int = (((lon + 180) / 6).toInt() + 1).coerceIn(1, 60)

/** EPSG automático del modo "UTM automática según ubicación". */
fun automaticUtmCrs(point: GeoPoint): String {
    val zone = floorToZone(point.lon)
    // Latitude 0 counts as north, matching wgs84ToUtm.
    val epsg = if (point.lat >= 0.0) 32600 + zone else 32700 + zone
    return "EPSG:$epsg"
}

/** Proyección Web Mercator (EPSG:3857): X, Y en metros. */
private fun webMercator(point: GeoPoint): ProjectedXY {
    // WGS 84 semi-major axis, applied as a sphere as EPSG:3857 does.
    val a = 6378137.0
    val x = a * Math.toRadians(point.lon)
    val y = a * ln(tan(PI / 4 + Math.toRadians(point.lat) / 2))
    return ProjectedXY(x, y, "m")
}

/**
 * Proyecta un punto según el sistema de referencia activo: GTM, geográficas (grados), Web Mercator,
 * zonas UTM explícitas o sistemas nacionales conocidos. Si ninguno aplica, usa la UTM automática por ubicación.
 */
fun projectForCrs(point: GeoPoint, crs: String): ProjectedXY {
    if (esGtm(crs)) return wgs84ToGtm(point)
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
    return when (code) {
        // The X/Y order is lon, lat, and the values stay in degrees rather than metres.
        4326, 4269, 4267 -> ProjectedXY(point.lon, point.lat, "grados")
        3857 -> webMercator(point)
        in 32601..32660 -> { val u = wgs84ToUtmZone(point, code!! - 32600, true); ProjectedXY(u.easting, u.northing, "m") }
        in 32701..32760 -> { val u = wgs84ToUtmZone(point, code!! - 32700, false); ProjectedXY(u.easting, u.northing, "m") }
        else -> {
            // The return inside let leaves projectForCrs with the national projection. Automatic
            // UTM is used only when porCodigo or proyectar gives null.
            SistemasNacionales.porCodigo(crs)?.proyectar(point)?.let { return it }
            val u = wgs84ToUtm(point); ProjectedXY(u.easting, u.northing, "m")
        }
    }
}

/** Coordenada UTM mostrable según la CRS activa; para CRS que no son UTM cae a UTM automática. */
fun utmForCrs(point: GeoPoint, crs: String): UtmCoordinate {
    val z = utmZoneOfCrs(crs)
    return if (z != null) wgs84ToUtmZone(point, z.first, z.second) else wgs84ToUtm(point)
}

/** (zona 1..60, esNorte) si la CRS es una UTM WGS 84 (EPSG 326xx norte / 327xx sur); si no, null. */
fun utmZoneOfCrs(crs: String): Pair<Int, Boolean>? = when (crs.substringAfter("EPSG:", crs).trim().toIntOrNull()) {
    in 32601..32660 -> (crs.substringAfter("EPSG:", crs).trim().toInt() - 32600) to true
    in 32701..32760 -> (crs.substringAfter("EPSG:", crs).trim().toInt() - 32700) to false
    else -> null
}

/**
 * This uses GeographicLib's inverse geodesic on WGS84 with the default mask, returning s12 in
 * metres.
 */
fun vincentyMeters(p1: GeoPoint, p2: GeoPoint): Double =
    Geodesic.WGS84.Inverse(p1.lat, p1.lon, p2.lat, p2.lon).s12

fun haversineMeters(a: GeoPoint, b: GeoPoint): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLon = Math.toRadians(b.lon - a.lon)
    val s1 = sin(dLat / 2)
    val s2 = sin(dLon / 2)
    val x = s1 * s1 + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * s2 * s2
    // This equals 2·atan2(√x, √(1−x)). For antipodal points, x = 1 makes the division infinite,
    // atan gives π/2, and the distance is π·r.
    return 2 * r * kotlin.math.atan(sqrt(x) / sqrt(1 - x))
}

/** Distancia geodésica de la línea que une los puntos (GeographicLib en el elipsoide WGS84). */
fun lineLengthMeters(points: List<GeoPoint>): Double {
    if (points.size < 2) return 0.0
    var total = 0.0
    for (i in 0 until points.lastIndex) {
        val a = points[i]
        val b = points[i + 1]
        total += geodesicDistanceMeters(a, b)
    }
    return total
}

/**
 * The DISTANCE mask asks GeographicLib to compute only s12.
 */
fun geodesicDistanceMeters(a: GeoPoint, b: GeoPoint): Double =
    Geodesic.WGS84.Inverse(a.lat, a.lon, b.lat, b.lon, GeodesicMask.DISTANCE).s12

/** Área geodésica (m²) del polígono sobre el elipsoide WGS84 (GeographicLib). */
fun polygonAreaSquareMeters(points: List<GeoPoint>): Double {
    val ring = closedRingOrNull(points) ?: return 0.0
    // false means the points form a closed polygon, not a polyline.
    val poly = PolygonArea(Geodesic.WGS84, false)
    ring.forEach { poly.AddPoint(it.lat, it.lon) }
    // The signed area depends on vertex order, so abs makes clockwise and counter-clockwise rings
    // give the same value.
    return kotlin.math.abs(poly.Compute(false, true).area)
}

/** Área plana (m²) por la fórmula del cordón (shoelace) sobre las coordenadas proyectadas en [crs] (UTM automática si es geográfica). */
fun polygonAreaPlanarM2(points: List<GeoPoint>, crs: String): Double {
    val ring = closedRingOrNull(points) ?: return 0.0
    val planar = planarCrsFor(crs, ring.first())
    val xy = ring.map { projectForCrs(it, planar) }
    var acc = 0.0
    for (i in xy.indices) {
        val a = xy[i]
        // The modulo pairs the last vertex with the first, which closes the ring closedRingOrNull
        // left open.
        val b = xy[(i + 1) % xy.size]
        acc += a.x * b.y - b.x * a.y
    }
    // Example: the square (0,0), (100,0), (100,100), (0,100) gives acc = 20000, so the area is
    // 10000.
    return kotlin.math.abs(acc) / 2.0
}

/**
 * Longitud de la línea como suma de distancias cartesianas (hypot de Δx, Δy) entre las coordenadas
 * proyectadas en [crs] (UTM automática si es geográfica).
 */
fun lineLengthPlanarM(points: List<GeoPoint>, crs: String): Double {
    if (points.size < 2) return 0.0
    val planar = planarCrsFor(crs, points.first())
    val xy = points.map { projectForCrs(it, planar) }
    // Each consecutive pair makes one segment, so 3 points give 2 distances.
    return xy.zipWithNext { a, b -> kotlin.math.hypot(b.x - a.x, b.y - a.y) }.sum()
}

/** CRS en metros para cálculos planos: si [crs] es geográfica, la UTM automática de [ref]. */
private fun planarCrsFor(crs: String, ref: GeoPoint): String {
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
    return if (code == 4326 || code == 4269 || code == 4267) automaticUtmCrs(ref) else crs
}

/** Anillo del polígono sin duplicar el vértice de cierre, o null si tiene menos de 3 vértices. */
private fun closedRingOrNull(points: List<GeoPoint>): List<GeoPoint>? {
    if (points.size < 3) return null
    // The repeated closing vertex is dropped so it is not counted twice. [A,B,C,A] becomes
    // [A,B,C], while [A,B,A] becomes [A,B] and returns null.
    val ring = if (points.first() == points.last()) points.dropLast(1) else points
    return if (ring.size < 3) null else ring
}

/** Perímetro del polígono, cerrándolo con el primer vértice; 0 con menos de 2 puntos. */
fun polygonPerimeterMeters(points: List<GeoPoint>): Double =
    if (points.size < 2) 0.0 else lineLengthMeters(points + points.first())

/**
 * 1 ha = 10,000 m².
 */
fun polygonAreaHa(points: List<GeoPoint>): Double = polygonAreaSquareMeters(points) / 10_000.0

fun formatCoordinatePair(point: GeoPoint, useUtm: Boolean, crs: String? = null): String =
    if (useUtm) formatUtm(point, crs) else formatLatLon(point)

/* ── GeoJSON ────────────────────────────────────────────────────────────── */

fun pointGeometryJson(point: GeoPoint): String =
    JSONObject().apply {
        put("type", "Point")
        // GeoJSON puts longitude first, then latitude.
        put("coordinates", JSONArray().put(point.lon).put(point.lat))
    }.toString()

fun lineGeometryJson(points: List<GeoPoint>): String {
    val coordinates = JSONArray()
    points.forEach { coordinates.put(JSONArray().put(it.lon).put(it.lat)) }
    return JSONObject().apply {
        put("type", "LineString")
        put("coordinates", coordinates)
    }.toString()
}

fun polygonGeometryJson(points: List<GeoPoint>): String {
    val ring = JSONArray()
    // A GeoJSON ring must end on its first position, so the first point is appended when the ring
    // is open. An empty list stays empty.
    val pts = if (points.isEmpty()) points else if (points.first() == points.last()) points else points + points.first()
    pts.forEach { ring.put(JSONArray().put(it.lon).put(it.lat)) }
    val rings = JSONArray().put(ring)
    return JSONObject().apply {
        put("type", "Polygon")
        put("coordinates", rings)
    }.toString()
}

/* ── Formateadores numéricos ─────────────────────────────────────────── */

fun roundMeters(value: Double): String = "%,.0f".format(Locale.US, value)

/**
 * Comma grouping, for example 12345.6 becomes "12,345.6".
 */
fun roundMeters1(value: Double): String = "%,.1f".format(Locale.US, value)

fun roundHa(value: Double): String = "%,.2f".format(Locale.US, value)

fun roundKm(value: Double): String = "%,.2f".format(Locale.US, value)

fun exactHa(value: Double): String = "%.6f".format(Locale.US, value)

fun exactKm(value: Double): String = "%.6f".format(Locale.US, value)
