/*
 * Converts UTM coordinates to WGS84 degrees and formats coordinates, areas and lengths as text. It
 * also finds a geometry's centroid and measures area and length both geodesically and on a
 * projected plane. Measurement goes through resolvedMeasurementCrs, which picks the automatic UTM
 * zone of the centroid when no CRS is requested. planarCoordinates then projects every vertex into
 * that CRS, and the shoelace or segment-sum helper works on the resulting x/y pairs.
 * featureDraftPoints turns simple GeoJSON geometries into the same GeoPoint lists that these
 * functions consume.
 */
package com.talbetec.data

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Inverts the transverse Mercator series on the WGS84 ellipsoid: it finds the footpoint latitude
 * from the meridian arc, then applies series corrections in d for latitude and longitude, and
 * returns degrees.
 */
fun utmToWgs84(easting: Double, northing: Double, zone: Int, northHemisphere: Boolean): GeoPoint {
    val a = 6378137.0
    val e = 0.08181919084262149
    val k0 = 0.9996
    val eSq = e.pow(2)
    val ePrimeSq = eSq / (1 - eSq)

    // Removes the 500000 m false easting and, south of the equator, the 10000000 m false northing,
    // so x and y are measured from the central meridian and the equator.
    val x = easting - 500000.0
    val y = if (northHemisphere) northing else northing - 10000000.0
    val m = y / k0
    // mu is the rectifying latitude: the arc length m divided by the meridian length per radian of
    // that series.
    val mu = m / (a * (1 - eSq / 4 - 3 * eSq.pow(2) / 64 - 5 * eSq.pow(3) / 256))

    val e1 = (1 - sqrt(1 - eSq)) / (1 + sqrt(1 - eSq))
    val j1 = 3 * e1 / 2 - 27 * e1.pow(3) / 32
    val j2 = 21 * e1.pow(2) / 16 - 55 * e1.pow(4) / 32
    val j3 = 151 * e1.pow(3) / 96
    val j4 = 1097 * e1.pow(4) / 512

    // fp is the footpoint latitude, where the meridian arc equals m; the later terms correct it
    // for the east offset d.
    val fp = mu + j1 * sin(2 * mu) + j2 * sin(4 * mu) + j3 * sin(6 * mu) + j4 * sin(8 * mu)
    val c1 = ePrimeSq * cos(fp).pow(2)
    val t1 = tan(fp).pow(2)
    val r1 = a * (1 - eSq) / (1 - eSq * sin(fp).pow(2)).pow(1.5)
    val n1 = a / sqrt(1 - eSq * sin(fp).pow(2))
    val d = x / (n1 * k0)

    val q1 = n1 * tan(fp) / r1
    val q2 = d.pow(2) / 2
    val q3 = (5 + 3 * t1 + 10 * c1 - 4 * c1.pow(2) - 9 * ePrimeSq) * d.pow(4) / 24
    val q4 = (61 + 90 * t1 + 298 * c1 + 45 * t1.pow(2) - 3 * c1.pow(2) - 252 * ePrimeSq) * d.pow(6) / 720
    val lat = fp - q1 * (q2 - q3 + q4)

    val q5 = d
    val q6 = (1 + 2 * t1 + c1) * d.pow(3) / 6
    val q7 = (5 - 2 * c1 + 28 * t1 - 3 * c1.pow(2) + 8 * ePrimeSq + 24 * t1.pow(2)) * d.pow(5) / 120
    // Central meridian of the zone in degrees, for example zone 30 gives 29*6-180+3 = -3 and zone
    // 1 gives -177.
    val lonOrigin = (zone - 1) * 6 - 180 + 3
    val lon = Math.toRadians(lonOrigin.toDouble()) + (q5 - q6 + q7) / cos(fp)
    return GeoPoint(Math.toDegrees(lat), Math.toDegrees(lon))
}

fun geodesicAreaSquareMeters(points: List<GeoPoint>): Double = polygonAreaSquareMeters(points)
/**
 * One hectare is 10,000 m², so 25,000 m² gives 2.5 ha.
 */
fun geodesicAreaHa(points: List<GeoPoint>): Double = geodesicAreaSquareMeters(points) / 10_000.0

fun formatCoordinate(point: GeoPoint, format: CoordFormat, crs: String? = null): String =
    when (format) {
        // Locale.US keeps a dot as the decimal separator whatever the device language is.
        CoordFormat.DECIMAL -> "%.6f, %.6f".format(java.util.Locale.US, point.lat, point.lon)
        CoordFormat.GMS -> "${toDms(point.lat, true)}  ${toDms(point.lon, false)}"
        CoordFormat.UTM -> {
            // A CRS-specific UTM result is preferred, and wgs84ToUtm is used when no CRS is given
            // or utmForCrs yields null.
            val u = (if (crs != null) utmForCrs(point, crs) else null) ?: wgs84ToUtm(point)
            "%d%s  E %.1f  N %.1f".format(u.zone, u.hemisphere, u.easting, u.northing)
        }
    }

fun toDms(value: Double, isLat: Boolean): String {
    // Counted in hundredths of a second, the precision printed, so 14.1 gives 14°06'00.00" and not 14°05'60.00".
    val centesimas = kotlin.math.round(kotlin.math.abs(value) * 360000).toLong()
    // For -3.5: 1260000 hundredths give 3 degrees, then 180000 left over give 30 minutes and 0.00
    // seconds.
    val deg = centesimas / 360000
    val min = centesimas % 360000 / 6000
    val sec = centesimas % 6000 / 100.0
    // Zero counts as N or E, and west is written "O".
    val hemi = if (isLat) { if (value >= 0) "N" else "S" } else { if (value >= 0) "E" else "O" }
    return "%d°%02d'%05.2f\"%s".format(deg, min, sec, hemi)
}

/** Intenta interpretar un texto UTM simple, por ejemplo "30N 460000 4320000". */
fun parseUtmString(text: String): GeoPoint? {
    // Commas become spaces, so "460000,4320000" still yields two separate numbers.
    val t = text.uppercase().replace(",", " ")
    // The first one- or two-digit number followed by N or S gives the zone and the hemisphere.
    val zoneMatch = Regex("(\\d{1,2})\\s*([NS])").find(t) ?: return null
    val zone = zoneMatch.groupValues[1].toIntOrNull() ?: return null
    val north = zoneMatch.groupValues[2] == "N"
    // Only runs of four or more digits count as coordinates, so the zone digits are not picked up
    // here.
    val nums = Regex("\\d{4,}\\.?\\d*").findAll(t).map { it.value.toDouble() }.toList()
    if (nums.size < 2) return null
    // Order is ignored: the smallest number is taken as easting and the largest as northing, so
    // "30N 4320000 460000" parses the same as "30N 460000 4320000".
    val easting = nums.minOrNull() ?: return null
    val northing = nums.maxOrNull() ?: return null
    return utmToWgs84(easting, northing, zone, north)
}

// ---------------------------------------------------------------------------
// Formato de números con punto decimal (Locale.US) y, opcionalmente,
// separador de miles.
// ---------------------------------------------------------------------------

internal fun fmt(valor: Double, decimales: Int, miles: Boolean = true): String {
    // For example, 12345.678 with 2 decimals gives "12,345.68", or "12345.68" without the
    // thousands separator.
    val pat = if (miles) "%,.${decimales}f" else "%.${decimales}f"
    return String.format(java.util.Locale.US, pat, valor)
}

/** Área en ha con precisión adaptativa. */
internal fun fmtHa(ha: Double): String = when {
    // 5.5 gives "5.5000", 250 gives "250.000" and 1500 gives "1,500.00".
    ha < 10.0 -> fmt(ha, 4)
    ha < 1000.0 -> fmt(ha, 3)
    else -> fmt(ha, 2)
}

/** Longitud en metros con precisión adaptativa. */
internal fun fmtMetros(m: Double): String = if (m < 1000.0) fmt(m, 2) else fmt(m, 1)

private fun etiquetaCrs(crs: String): String {
    // Accepts both "EPSG:32630" and "32630"; text that is not a number is returned unchanged as
    // the label.
    val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull() ?: return crs
    // 32630 becomes "UTM 30N" and 32730 becomes "UTM 30S".
    return when (code) {
        in 32601..32660 -> "UTM ${code - 32600}N"
        in 32701..32760 -> "UTM ${code - 32700}S"
        3857 -> "Web Mercator"
        4326 -> "Geográficas WGS84"
        else -> "EPSG:$code"
    }
}

private fun planarCoordinates(
    points: List<GeoPoint>,
    crs: String?,
): PlanarCoordinates {
    // An empty list skips CRS resolution and gets the plain label "UTM".
    if (points.isEmpty()) return PlanarCoordinates(emptyList(), "UTM")
    val efectivo = resolvedMeasurementCrs(points, crs)
    val code = efectivo.substringAfter("EPSG:", efectivo).trim().toIntOrNull()
    val xy = points.map { p ->
        val proj = projectForCrs(p, efectivo)
        proj.x to proj.y
    }
    return PlanarCoordinates(
        xy = xy,
        label = etiquetaCrs(efectivo),
        geografico = code in setOf(4326, 4269, 4267),
    )
}

fun geometryCentroid(points: List<GeoPoint>): GeoPoint {
    // A closing vertex that repeats the first is dropped so it is not counted twice.
    val vertices = if (points.size > 1 && points.first() == points.last()) points.dropLast(1) else points
    if (vertices.isEmpty()) return GeoPoint(0.0, 0.0)
    if (vertices.size == 1) return vertices.first()

    var x = 0.0
    var y = 0.0
    var z = 0.0
    // Each vertex is added as a unit vector on the sphere, so longitudes near ±180 average
    // correctly; for example, (0,0) and (0,90) sum to x=1, y=1, z=0, which gives lat 0 and lon 45.
    vertices.forEach { p ->
        val lat = Math.toRadians(p.lat)
        val lon = Math.toRadians(p.lon)
        x += cos(lat) * cos(lon)
        y += cos(lat) * sin(lon)
        z += sin(lat)
    }

    val horizontal = sqrt(x * x + y * y)
    // The vectors cancel out, as for (0,0) and (0,180); the mean latitude and the first longitude
    // are used instead.
    if (horizontal < 1e-12 && kotlin.math.abs(z) < 1e-12) {
        return GeoPoint(vertices.map { it.lat }.average(), vertices.first().lon)
    }
    return GeoPoint(
        lat = Math.toDegrees(atan2(z, horizontal)),
        lon = Math.toDegrees(atan2(y, x)),
    )
}

fun resolvedMeasurementCrs(points: List<GeoPoint>, requestedCrs: String?): String {
    val requested = requestedCrs?.trim().orEmpty()
    // A null or blank request, or "AUTO:UTM" in any case, selects the UTM zone of the centroid;
    // anything else is returned trimmed.
    return if (requested.isBlank() || requested.equals("AUTO:UTM", ignoreCase = true)) {
        automaticUtmCrs(geometryCentroid(points))
    } else {
        requested
    }
}

private fun planarAreaSquareMeters(xy: List<Pair<Double, Double>>): Double {
    if (xy.size < 3) return 0.0
    var twiceArea = 0.0
    // Shoelace sum with a modulo index that closes the ring. For the square
    // (0,0),(10,0),(10,10),(0,10) the terms are 0, 100, 100 and 0, giving 200/2 = 100, and abs
    // makes winding direction irrelevant.
    xy.indices.forEach { i ->
        val a = xy[i]
        val b = xy[(i + 1) % xy.size]
        twiceArea += a.first * b.second - b.first * a.second
    }
    return kotlin.math.abs(twiceArea) / 2.0
}

/**
 * Sums the consecutive segments only, so a ring is not closed automatically.
 */
private fun planarLengthMeters(xy: List<Pair<Double, Double>>): Double =
    xy.zipWithNext { a, b ->
        kotlin.math.sqrt((b.first - a.first).pow(2) + (b.second - a.second).pow(2))
    }.sum()

fun planarAreaSquareMeters(points: List<GeoPoint>, crs: String? = null): Double {
    if (points.size < 3) return 0.0
    return planarAreaSquareMeters(planarCoordinates(points, crs).xy)
}

fun planarLengthMeters(points: List<GeoPoint>, crs: String? = null): Double {
    if (points.size < 2) return 0.0
    return planarLengthMeters(planarCoordinates(points, crs).xy)
}

/** Todas las medidas de un polígono cerrado: geodésica + proyectadas. */
fun measureArea(points: List<GeoPoint>, crs: String? = null): AreaMeasures {
    val m2 = geodesicAreaSquareMeters(points)
    // The CRS resolved here is concrete, so the second resolution inside planarCoordinates leaves
    // it as it is.
    val effectiveCrs = resolvedMeasurementCrs(points, crs)
    val planar = planarCoordinates(points, effectiveCrs)
    val planarM2 = planarAreaSquareMeters(planar.xy)
    // 4046.8564224 m² make one international acre.
    return AreaMeasures(
        squareMeters = m2,
        hectares = m2 / 10_000.0,
        acres = m2 / 4046.8564224,
        squareKm = m2 / 1_000_000.0,
        planarSquareMeters = planarM2,
        planarHectares = planarM2 / 10_000.0,
        planarCrs = planar.label,
        planarGeografico = planar.geografico,
    )
}

/** Todas las medidas de un trazado lineal: geodésica + proyectada. */
fun measureLength(points: List<GeoPoint>, crs: String? = null): LengthMeasures {
    val m = lineLengthMeters(points)
    val effectiveCrs = resolvedMeasurementCrs(points, crs)
    val planar = planarCoordinates(points, effectiveCrs)
    val planarM = planarLengthMeters(planar.xy)
    // 1609.344 m make one international mile.
    return LengthMeasures(
        meters = m,
        kilometers = m / 1000.0,
        miles = m / 1609.344,
        planarMeters = planarM,
        planarKilometers = planarM / 1000.0,
        planarMiles = planarM / 1609.344,
        planarCrs = planar.label,
        planarGeografico = planar.geografico,
    )
}

/**
 * Parsea un GeoJSON de geometría simple (Point, LineString, Polygon) a la lista
 * de vértices en borrador. Para polígonos devuelve los vértices del anillo
 * exterior. Devuelve una lista vacía para otros tipos de geometría o si el
 * JSON no se puede interpretar.
 */
fun featureDraftPoints(geometryJson: String): List<GeoPoint> = runCatching {
    val geo = org.json.JSONObject(geometryJson)
    when (geo.optString("type")) {
        "Point" -> {
            val c = geo.getJSONArray("coordinates")
            listOf(GeoPoint(c.getDouble(1), c.getDouble(0)))
        }
        "Polygon" -> {
            val rings = geo.getJSONArray("coordinates")
            // Only the exterior ring is read, including its closing vertex, and a polygon with no
            // rings gives an empty list.
            if (rings.length() == 0) emptyList()
            else {
                val ext = rings.getJSONArray(0)
                (0 until ext.length()).map {
                    val p = ext.getJSONArray(it)
                    GeoPoint(p.getDouble(1), p.getDouble(0))
                }
            }
        }
        "LineString" -> {
            val c = geo.getJSONArray("coordinates")
            (0 until c.length()).map {
                val p = c.getJSONArray(it)
                GeoPoint(p.getDouble(1), p.getDouble(0))
            }
        }
        else -> emptyList()
    }
}.getOrElse { emptyList() }
