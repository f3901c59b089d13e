/*
 * Turns WGS84 points into display text, projected coordinates, lengths, areas and GeoJSON geometry
 * strings. CRS strings are read by taking the integer after an optional "EPSG:" prefix. Codes
 * 4326, 4269 and 4267 are treated as latitude/longitude, 3857 as Web Mercator, and 32601–32660 or
 * 32701–32760 as a fixed UTM zone; most other values fall back to the UTM zone of the point's own
 * longitude. Geodesic measures go through GeographicLib on the WGS84 ellipsoid. The planar
 * variants instead project every vertex with projectForCrs and then apply flat geometry.
 */
package com.talbetec.data

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import net.sf.geographiclib.Geodesic
import net.sf.geographiclib.GeodesicMask
import net.sf.geographiclib.PolygonArea
import org.json.JSONArray
import org.json.JSONObject

fun formatLatLon(point: GeoPoint): String =
    String.format(Locale.US, "%.5f, %.5f", point.lat, point.lon)

/**
 * Null means no fix reported. Values under one metre keep one decimal, so 0.46 gives "± 0.5 m"
 * while 12.3 gives "± 12 m".
 */
fun formatAccuracy(accuracy: Double?): String {
    return when {
        accuracy == null -> "Sin dato"
        accuracy < 1.0 -> String.format("± %.1f m", accuracy)
        else -> String.format("± %.0f m", accuracy)
    }
}

/**
 * With a CRS, the zone comes from utmForCrs, which itself uses the longitude zone when the CRS is
 * not 326xx/327xx. Without one, the zone is always the longitude zone.
 */
fun formatUtm(point: GeoPoint, crs: String? = null): String {
    val utm = if (crs != null) utmForCrs(point, crs) ?: wgs84ToUtm(point) else wgs84ToUtm(point)
    return String.format(
        Locale.US,
        "Zona %d%s • E %.0f • N %.0f",
        utm.zone,
        utm.hemisphere,
        utm.easting,
        utm.northing
    )
}

/**
 * substringAfter returns the whole string when "EPSG:" is absent, so "32630" and "EPSG:32630" both
 * give "UTM zona 30 Norte". A blank string parses to null, so it reaches the blank check only
 * after every numeric branch fails.
 */
fun crsDisplayName(crs: String): String = when {
    crs.equals("AUTO:UTM", ignoreCase = true) -> "WGS 84 / UTM automática según ubicación"
    crs.substringAfter("EPSG:", crs).trim().toIntOrNull() in 32601..32660 -> {
        val zone = crs.substringAfter("EPSG:", crs).trim().toInt() - 32600
        "UTM zona $zone Norte (WGS 84)"
    }
    crs.substringAfter("EPSG:", crs).trim().toIntOrNull() in 32701..32760 -> {
        val zone = crs.substringAfter("EPSG:", crs).trim().toInt() - 32700
        "UTM zona $zone Sur (WGS 84)"
    }
    crs.substringAfter("EPSG:", crs).trim().toIntOrNull() == 4326 -> "WGS 84 geografico (latitud/longitud)"
    crs.substringAfter("EPSG:", crs).trim().toIntOrNull() == 3857 -> "Web Mercator (EPSG:3857)"
    crs.isBlank() -> "WGS 84 geografico (latitud/longitud)"
    else -> crs
}

/**
 * Formato legible de coordenadas según CRS: latitud/longitud para CRS geográficos,
 * X/Y para Web Mercator y UTM con zona, banda y hemisferio en otro caso.
 */
fun formatCoordinateForCrs(point: GeoPoint, crs: String): String {
    // Only the three geographic codes print degrees. Every other code, including null for
    // unparseable text, takes the UTM branch.
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
    return when (code) {
        4326, 4269, 4267 -> {
            val lat = point.lat
            val lon = point.lon
            String.format(Locale.US, "Lat %.6f  Lon %.6f", lat, lon)
        }
        3857 -> {
            val xy = projectForCrs(point, crs)
            String.format(Locale.US, "X %.1f  Y %.1f m", xy.x, xy.y)
        }
        else -> {
            // For a CRS that is not 326xx/327xx, utmForCrs picks the zone from the point's
            // longitude. The band letter always comes from latitude, even when the zone is forced.
            val utm = utmForCrs(point, crs)
            val band = utmBandLetterStr(point.lat)
            String.format(Locale.US, "%d%s %s  E %.1f  N %.1f", utm.zone, band, utm.hemisphere, utm.easting, utm.northing)
        }
    }
}

/** Valor compacto para portapapeles según CRS. */
fun coordinateClipboardValueForCrs(point: GeoPoint, crs: String): String {
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
    return when (code) {
        4326, 4269, 4267 -> String.format(Locale.US, "%.6f, %.6f", point.lat, point.lon)
        3857 -> {
            val xy = projectForCrs(point, crs)
            String.format(Locale.US, "%.1f, %.1f", xy.x, xy.y)
        }
        else -> {
            val utm = utmForCrs(point, crs)
            String.format(Locale.US, "%d%s %s %.1f, %.1f", utm.zone, utmBandLetterStr(point.lat), utm.hemisphere, utm.easting, utm.northing)
        }
    }
}

/** Código de banda UTM (C–X, sin I/O) según latitud WGS84. */
fun utmBandLetterStr(lat: Double): String {
    // Outside the UTM latitude range the band is an empty string, not an error.
    if (lat < -80.0 || lat > 84.0) return ""
    // X appears twice so that the 80–84° slice, index 20, maps to X. X therefore covers 72–84°.
    // For lat 84.0, (164/8) truncates to 20, which is X.
    val bands = "CDEFGHJKLMNPQRSTUVWXX"
    val idx = (((lat + 80.0) / 8.0).toInt()).coerceIn(0, bands.length - 1)
    return bands[idx].toString()
}

/** Etiqueta compacta de zona y banda, p. ej. "30T". */
fun utmZoneLabel(point: GeoPoint): String {
    // The zone is always the longitude zone, whatever CRS is active elsewhere. For lat 40.4 and
    // lon -3.7 the zone is 30 and the band index is 15, which is T, giving "30T".
    val utm = wgs84ToUtm(point)
    val band = utmBandLetterStr(point.lat)
    return "${utm.zone}$band"
}

/** Formato UTM completo: zona, banda, hemisferio y coordenadas con 7 dígitos. */
fun formatUtmFull(point: GeoPoint, crs: String? = null): String {
    val utm = if (crs != null) utmForCrs(point, crs) ?: wgs84ToUtm(point) else wgs84ToUtm(point)
    val band = utmBandLetterStr(point.lat)
    // %07.0f pads to seven digits, so an easting of 440000 prints as "0440000".
    return String.format(
        Locale.US,
        "%d%s %s  E %07.0f  N %07.0f",
        utm.zone, band, utm.hemisphere, utm.easting, utm.northing
    )
}

/** WGS84 lat/lon → UTM (datum WGS84) en la zona que corresponde a la longitud. */
fun wgs84ToUtm(point: GeoPoint): UtmCoordinate {
    // Hemisphere is chosen by sign, so the equator counts as north.
    return wgs84ToUtmZone(point, floorToZone(point.lon), point.lat >= 0.0)
}

/** Fuerza zona/hemisferio UTM manualmente. */
fun wgs84ToUtmZone(point: GeoPoint, zone: Int, north: Boolean): UtmCoordinate {
    val a = 6378137.0
    val e = 0.08181919084262149
    val k0 = 0.9996
    val latRad = Math.toRadians(point.lat)
    val lonRad = Math.toRadians(point.lon)
    // Central meridian of the zone. Zone 30 gives 29*6 - 180 + 3 = -3°.
    val lonOrigin = Math.toRadians(((zone - 1) * 6 - 180 + 3).toDouble())
    // a is the WGS84 semi-major axis, e its first eccentricity and k0 the UTM central scale
    // factor. m below is the meridian arc length, and easting and northing are the Transverse
    // Mercator series in aTerm up to the 5th and 6th power.
    val ePrimeSq = (e.pow(2)) / (1 - e.pow(2))
    val n = a / sqrt(1 - (e.pow(2)) * sin(latRad).pow(2))
    val t = tan(latRad).pow(2)
    val c = ePrimeSq * cos(latRad).pow(2)
    val aTerm = cos(latRad) * (lonRad - lonOrigin)
    val m = a * (
        (1 - e.pow(2) / 4 - 3 * e.pow(4) / 64 - 5 * e.pow(6) / 256) * latRad -
            (3 * e.pow(2) / 8 + 3 * e.pow(4) / 32 + 45 * e.pow(6) / 1024) * sin(2 * latRad) +
            (15 * e.pow(4) / 256 + 45 * e.pow(6) / 1024) * sin(4 * latRad) -
            (35 * e.pow(6) / 3072) * sin(6 * latRad)
        )
    // A false easting of 500000 keeps eastings positive across the zone.
    val easting = k0 * n * (
        aTerm + (1 - t + c) * aTerm.pow(3) / 6 +
            (5 - 18 * t + t.pow(2) + 72 * c - 58 * ePrimeSq) * aTerm.pow(5) / 120
        ) + 500000.0
    var northing = k0 * (m + n * tan(latRad) * (
        aTerm.pow(2) / 2 +
            (5 - t + 9 * c + 4 * c.pow(2)) * aTerm.pow(4) / 24 +
            (61 - 58 * t + t.pow(2) + 600 * c - 330 * ePrimeSq) * aTerm.pow(6) / 720
        ))
    // The southern hemisphere adds a 10,000,000 m false northing, so negative latitudes give
    // positive northings.
    if (!north) northing += 10_000_000.0
    return UtmCoordinate(zone, if (north) "N" else "S", easting, northing)
}

/**
 * Integer truncation after shifting by 180. For lon -3.7, 176.3/6 = 29.38 becomes 29 and then zone
 * 30. For lon 180, (360/6)+1 = 61 is clamped to 60.
 */
private fun floorToZone(lon: Double): Int = (((lon + 180) / 6).toInt() + 1).coerceIn(1, 60)

fun automaticUtmCrs(point: GeoPoint): String {
    val zone = floorToZone(point.lon)
    // North uses base 32600 and south uses 32700. For lat -34.6 and lon -58.4 the zone is 21,
    // giving "EPSG:32721".
    val base = if (point.lat >= 0.0) 32600 else 32700
    return "EPSG:${base + zone}"
}

/** Web Mercator (EPSG:3857) en metros aproximados. */
private fun webMercator(point: GeoPoint): ProjectedXY {
    val r = 6378137.0
    val x = Math.toRadians(point.lon) * r
    // Spherical Mercator on a sphere with the WGS84 equatorial radius. x is longitude in radians
    // times the radius.
    val y = r * ln(tan(Math.PI / 4 + Math.toRadians(point.lat) / 2))
    return ProjectedXY(x, y, "m")
}

/** Proyección planar según CRS: grados para CRS geográficos, Web Mercator o UTM. */
fun projectForCrs(point: GeoPoint, crs: String): ProjectedXY {
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
    return when (code) {
        // Geographic codes return degrees with x = longitude and y = latitude, not metres. The
        // unit string tells callers which one they got.
        4326, 4269, 4267 -> ProjectedXY(point.lon, point.lat, "grados")
        3857 -> webMercator(point)
        else -> {
            // UTM por zona: parsear EPSG 32601-32660 (norte) / 32701-32760 (sur)
            if (code != null && code in 32601..32660) {
                val utm = wgs84ToUtmZone(point, code - 32600, north = true)
                return ProjectedXY(utm.easting, utm.northing, "m")
            }
            if (code != null && code in 32701..32760) {
                val utm = wgs84ToUtmZone(point, code - 32700, north = false)
                return ProjectedXY(utm.easting, utm.northing, "m")
            }
            // A null or unrecognised code reaches here and uses the longitude zone.
            val utm = wgs84ToUtm(point)
            ProjectedXY(utm.easting, utm.northing, "m")
        }
    }
}

/** UTM según CRS proyectada (calcular zona automática si el CRS no es UTM). */
fun utmForCrs(point: GeoPoint, crs: String): UtmCoordinate {
    val z = utmZoneOfCrs(crs)
    // The Boolean in the pair is true for the northern hemisphere.
    return if (z != null) wgs84ToUtmZone(point, z.first, z.second) else wgs84ToUtm(point)
}

/** Zona/hemisferio de un CRS proyectado EPSG:326xx/327xx, o null si no lo es. */
fun utmZoneOfCrs(crs: String): Pair<Int, Boolean>? {
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull() ?: return null
    return when (code) {
        in 32601..32660 -> Pair(code - 32600, true)
        in 32701..32760 -> Pair(code - 32700, false)
        else -> null
    }
}

/**
 * Returns s12, the distance from GeographicLib's inverse geodesic solution.
 */
fun vincentyMeters(p1: GeoPoint, p2: GeoPoint): Double = Geodesic.WGS84.Inverse(p1.lat, p1.lon, p2.lat, p2.lon).s12

fun haversineMeters(a: GeoPoint, b: GeoPoint): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLon = Math.toRadians(b.lon - a.lon)
    val lat1 = Math.toRadians(a.lat)
    val lat2 = Math.toRadians(b.lat)
    val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
    // Mean-earth-radius sphere, so it can differ slightly from the ellipsoidal results elsewhere
    // in this file.
    return 2 * r * atan(sqrt(h) / sqrt(1 - h))
}

fun lineLengthMeters(points: List<GeoPoint>): Double {
    if (points.size < 2) return 0.0
    return points.zipWithNext { a, b -> geodesicDistanceMeters(a, b) }.sum()
}

fun geodesicDistanceMeters(a: GeoPoint, b: GeoPoint): Double =
    Geodesic.WGS84.Inverse(a.lat, a.lon, b.lat, b.lon, GeodesicMask.DISTANCE).s12

fun polygonAreaSquareMeters(points: List<GeoPoint>): Double {
    val ring = closedRingOrNull(points) ?: return 0.0
    // false builds a polygon rather than a polyline, and the ring is closed implicitly.
    val poly = PolygonArea(Geodesic.WGS84, false)
    ring.forEach { poly.AddPoint(it.lat, it.lon) }
    // With sign = true the area's sign follows traversal direction. abs makes clockwise and
    // counter-clockwise rings give the same value.
    return abs(poly.Compute(false, true).area)
}

/** Área planar (metros cuadrados) en un CRS proyectado (UTM automática si es geográfico). Útil informativamente junto al área geodésica. */
fun polygonAreaPlanarM2(points: List<GeoPoint>, crs: String): Double {
    val ring = closedRingOrNull(points) ?: return 0.0
    // One CRS is chosen from the first vertex, so a ring that spans several UTM zones is still
    // projected into that single zone.
    val planar = planarCrsFor(crs, ring.first())
    val xy = ring.map { projectForCrs(it, planar) }
    var acc = 0.0
    for (i in xy.indices) {
        val a = xy[i]
        // The modulo wraps the last vertex back to the first. Example: the unit square
        // (0,0),(1,0),(1,1),(0,1) gives acc = 2, so the area is 1.
        val b = xy[(i + 1) % xy.size]
        acc += a.x * b.y - b.x * a.y
    }
    return abs(acc) / 2.0
}

/** Longitud planar (metros) en un CRS proyectado (UTM automática si es geográfico). */
fun lineLengthPlanarM(points: List<GeoPoint>, crs: String): Double {
    if (points.size < 2) return 0.0
    val planar = planarCrsFor(crs, points.first())
    val xy = points.map { projectForCrs(it, planar) }
    // Straight-line sum in projected units. With a 3857 CRS these are Web Mercator metres.
    return xy.zipWithNext { a, b -> kotlin.math.hypot(b.x - a.x, b.y - a.y) }.sum()
}

/** CRS en metros para cálculos planos: si [crs] es geográfico, la UTM automática de [ref]. */
private fun planarCrsFor(crs: String, ref: GeoPoint): String {
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
    return if (code == 4326 || code == 4269 || code == 4267) automaticUtmCrs(ref) else crs
}

private fun closedRingOrNull(points: List<GeoPoint>): List<GeoPoint>? {
    if (points.size < 3) return null
    // A repeated closing vertex is dropped before counting, so [A, B, A] becomes [A, B] and yields
    // null, which the area functions report as 0.
    val ring = if (points.first() == points.last()) points.dropLast(1) else points
    return if (ring.size < 3) null else ring
}

fun polygonPerimeterMeters(points: List<GeoPoint>): Double {
    if (points.size < 2) return 0.0
    // The first point is appended to close the loop. If the input is already closed, the extra
    // segment has zero length. Two points give twice their distance.
    return lineLengthMeters(points + points.first())
}

/**
 * One hectare is 10,000 m².
 */
fun polygonAreaHa(points: List<GeoPoint>): Double = polygonAreaSquareMeters(points) / 10_000.0

fun formatCoordinatePair(point: GeoPoint, useUtm: Boolean, crs: String? = null): String {
    return if (useUtm) formatUtm(point, crs) else formatLatLon(point)
}

fun pointGeometryJson(point: GeoPoint): String {
    // GeoJSON order is longitude then latitude.
    return JSONObject()
        .put("type", "Point")
        .put("coordinates", JSONArray().put(point.lon).put(point.lat))
        .toString()
}

fun lineGeometryJson(points: List<GeoPoint>): String {
    val coordinates = JSONArray().apply {
        points.forEach { point -> put(JSONArray().put(point.lon).put(point.lat)) }
    }
    return JSONObject()
        .put("type", "LineString")
        .put("coordinates", coordinates)
        .toString()
}

fun polygonGeometryJson(points: List<GeoPoint>): String {
    val ring = JSONArray().apply {
        // The first point is appended to close the ring when it differs from the last. An empty
        // list yields an empty ring, and only a single outer ring without holes is written.
        val closed = if (points.isNotEmpty() && points.first() != points.last()) points + points.first() else points
        closed.forEach { point -> put(JSONArray().put(point.lon).put(point.lat)) }
    }
    val coordinates = JSONArray().put(ring)
    return JSONObject()
        .put("type", "Polygon")
        .put("coordinates", coordinates)
        .toString()
}

// Redondeo con separador de miles, o valor exacto con seis decimales.
fun roundMeters(value: Double): String = String.format(Locale.US, "%,.0f", value)
/**
 * Locale.US gives comma grouping and a dot decimal, so 12345.67 becomes "12,345.7".
 */
fun roundMeters1(value: Double): String = String.format(Locale.US, "%,.1f", value)
/**
 * roundHa and roundKm share the same two-decimal grouped format, for example 12345.678 gives
 * "12,345.68".
 */
fun roundHa(value: Double): String = String.format(Locale.US, "%,.2f", value)
fun roundKm(value: Double): String = String.format(Locale.US, "%,.2f", value)
/**
 * The exact variants omit grouping, so the output can be parsed back as a plain number.
 */
fun exactHa(value: Double): String = String.format(Locale.US, "%.6f", value)
fun exactKm(value: Double): String = String.format(Locale.US, "%.6f", value)
