package com.talbetec.data

import net.sf.geographiclib.Geodesic
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.operation.buffer.BufferOp
import org.locationtech.jts.operation.buffer.BufferParameters
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Herramientas de buffer forestal. Totalmente offline — usa JTS local.
 *
 * - [bufferPunto]: circunferencia geodésica alrededor de un punto.
 * - [bufferLinea]: buffer plano alrededor de una línea abierta,
 *   resuelto en metros contra el eje y reproyectado al anillo geodésico.
 *
 * Ambos devuelven el anillo como `List<GeoPoint>`.
 */
object BufferTools {

    private val gf = GeometryFactory()

    // --- Proyecciones y escalas ----------------------------------------------

    // Mercator simple para metros locales esféricos.
    private const val R_TIERRA = 6_378_137.0
    private fun mercatorX(lonDeg: Double) = R_TIERRA * Math.toRadians(lonDeg)
    private fun mercatorY(latDeg: Double): Double {
        val latR = Math.toRadians(latDeg.coerceIn(-85.05112878, 85.05112878))
        return R_TIERRA * kotlin.math.ln(kotlin.math.tan(Math.PI / 4.0 + latR / 2.0))
    }
    private fun mercatorLon(x: Double) = Math.toDegrees(x / R_TIERRA)
    private fun mercatorLat(y: Double) =
        Math.toDegrees(2.0 * kotlin.math.atan(kotlin.math.exp(y / R_TIERRA)) - Math.PI / 2.0)

    private fun metrosPorGradoLat() = 111319.49079327358
    private fun metrosPorGradoLon(latDeg: Double) =
        20_037_508.342789244 * cos(Math.toRadians(latDeg)) / 180.0

    /**
     * Polígono de buffer alrededor de un punto: circunferencia geodésica.
     * Cierra el anillo.
     */
    fun bufferPunto(
        centro: GeoPoint,
        distanciaM: Double,
        segmentos: Int = 90,
    ): List<GeoPoint> {
        val geod = Geodesic.WGS84
        val pts = ArrayList<GeoPoint>(segmentos + 1)
        // segmentos must be at least 1, or pts[0] fails on an empty list. The default of 90 spaces
        // points 4° apart.
        for (i in 0 until segmentos) {
            val azimut = 360.0 * i / segmentos
            val d = geod.Direct(centro.lat, centro.lon, azimut, distanciaM)
            pts.add(GeoPoint(d.lat2, d.lon2))
        }
        // The closing point repeats the first, so the ring holds segmentos + 1 points.
        pts.add(pts[0]) // cerrar anillo
        return pts
    }

    // --- Buffer plano contra línea abierta ------------------------------------

    /**
     * Buffer plano de [distanciaM] metros alrededor de una línea abierta.
     *
     * Procedimiento:
     *   1. Proyección local azimutal equidistante centrada en el promedio de
     *      los vértices (metros, eje X = Este, eje Y = Norte).
     *   2. JTS `BufferOp` en metros con end-cap redondo y join redondo.
     *   3. El anillo resultante se reproyecta a lat/lon con la directa geodésica.
     *
     * Devuelve el anillo exterior cerrado como `List<GeoPoint>`. Con un solo
     * vértice válido devuelve el buffer de ese punto; sin vértices, vacío.
     */
    fun bufferLinea(
        linea: List<GeoPoint>,
        distanciaM: Double,
        segmentosArco: Int = 16,
    ): List<GeoPoint> {
        // Sin vértices duplicados consecutivos.
        val limpia = ArrayList<GeoPoint>()
        for (g in linea) {
            // Points within 0.05 m of the last kept point are dropped, so JTS never sees
            // zero-length segments.
            if (limpia.isEmpty() || haversineMeters(limpia.last(), g) > 0.05) limpia.add(g)
        }
        if (limpia.size < 2) {
            return if (limpia.size == 1) bufferPunto(limpia.first(), distanciaM) else emptyList()
        }

        val geod = Geodesic.WGS84
        val lat0 = limpia.map { it.lat }.average()
        val lon0 = limpia.map { it.lon }.average()

        // Azimuthal equidistant projection: geodesic distance and azimuth from the mean vertex
        // become x (East) and y (North). A point 100 m due east maps to (100, 0).
        fun fwd(gp: GeoPoint): Coordinate {
            val g = geod.Inverse(lat0, lon0, gp.lat, gp.lon)
            val azR = Math.toRadians(g.azi1) // 0 = Norte
            return Coordinate(g.s12 * sin(azR), g.s12 * cos(azR))
        }

        val coords = limpia.map(::fwd).toTypedArray()
        val ls = gf.createLineString(coords)
        // The 5.0 mitre limit has no effect with round joins.
        val params = BufferParameters(
            segmentosArco,
            BufferParameters.CAP_ROUND,
            BufferParameters.JOIN_ROUND,
            5.0,
        )
        // The distance is in metres because the coordinates are metres from the centre.
        val buf = BufferOp.bufferOp(ls, distanciaM, params)
        if (buf.numGeometries == 0) return emptyList()
        // Polígono principal (el mayor área) por si salen islas por solapes.
        val anillo = (0 until buf.numGeometries).map(buf::getGeometryN)
            .maxByOrNull { it.area } ?: return emptyList()
        val polygon = anillo as? org.locationtech.jts.geom.Polygon
        // If the result is not a Polygon, all of its coordinates are used instead.
        val ring = polygon?.exteriorRing?.coordinates ?: anillo.coordinates

        fun inv(xy: Coordinate): GeoPoint {
            val d = hypot(xy.x, xy.y)
            // The centre maps straight back, so no azimuth is taken from a zero vector.
            if (d < 1e-9) return GeoPoint(lat0, lon0)
            // Azimut de la trayectoria plana (Este = X) → brújula.
            val az = Math.toDegrees(atan2(xy.x, xy.y))
            val g = geod.Direct(lat0, lon0, az, d)
            return GeoPoint(g.lat2, g.lon2)
        }
        return ring.map(::inv)
    }

    /** Serializa un anillo a GeoJSON `Polygon`. */
    fun anilloAGeoJson(anillo: List<GeoPoint>): String {
        val ring = buildString {
            append("[")
            anillo.forEachIndexed { i, p ->
                if (i > 0) append(",")
                // GeoJSON orders each position as longitude, then latitude.
                append("[").append(p.lon).append(",").append(p.lat).append("]")
            }
            append("]")
        }
        // The ring is written as the polygon's only exterior ring, with no holes.
        return """{"type":"Polygon","coordinates":[$ring]}"""
    }
}
