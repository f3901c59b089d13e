/*
 * Converts project coordinates (x, y) in a named CRS into a WGS84 GeoPoint, returning null when
 * the input or the result is not finite or is out of range. GTM, geographic EPSG codes and Web
 * Mercator are converted directly. UTM codes, national systems, or a UTM zone taken from a
 * reference point give a first guess, which is then refined by projecting it back up to four
 * times. unidad reports a CRS's unit by projecting the origin.
 */
package com.talbetec.data

import com.talbetec.data.edicion.PlanoLocal
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.exp

object CoordenadasDelProyecto {
    fun aWgs84(x: Double, y: Double, crs: String, referencia: GeoPoint? = null): GeoPoint? {
        if (x.isNaN() || x.isInfinite() || y.isNaN() || y.isInfinite()) return null
        if (esGtm(crs)) return gtmToWgs84(x, y).takeIf {
            !it.lat.isNaN() && !it.lat.isInfinite() &&
                !it.lon.isNaN() && !it.lon.isInfinite() && abs(it.lat) <= 90.0
        }
        // The whole string is used when there is no "EPSG:" prefix, so "32630" and "EPSG:32630"
        // both parse; text that is not a number gives null.
        val code = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
        if (code == 4326 || code == 4269 || code == 4267) {
            // For geographic codes, y is read as latitude and x as longitude.
            return GeoPoint(y, x).takeIf { abs(it.lat) <= 90.0 && abs(it.lon) <= 180.0 }
        }
        if (code == 3857) {
            val radio = 6378137.0
            return GeoPoint(
                Math.toDegrees(2.0 * atan(exp(y / radio)) - PI / 2.0),
                Math.toDegrees(x / radio)
            )
        }
        var inicialWgs84 = when {
            // For example, code 32630 gives zone 30 north and 32730 gives zone 30 south.
            code in 32601..32660 -> utmToWgs84(x, y, code!! - 32600, true)
            code in 32701..32760 -> utmToWgs84(x, y, code!! - 32700, false)
            SistemasNacionales.porCodigo(crs) != null -> {
                val sistema = SistemasNacionales.porCodigo(crs)!!
                sistema.aWgs84(x, y)
            }
            // This is reached only when nothing above matched; the zone is taken from the
            // reference point.
            referencia != null -> {
                val zona = wgs84ToUtm(referencia)
                utmToWgs84(x, y, zona.zone, zona.hemisphere == "N")
            }
            else -> return null
        }
        if (abs(inicialWgs84.lat) > 90.0 || inicialWgs84.lat.isNaN() || inicialWgs84.lat.isInfinite() ||
            inicialWgs84.lon.isNaN() || inicialWgs84.lon.isInfinite()
        ) {
            return null
        }
        // Refina el punto inicial hasta que su proyección coincida con (x, y).
        var inicial = inicialWgs84
        repeat(4) {
            // When the CRS has no number and a reference exists, the reference's automatic UTM CRS
            // is projected, so the check matches how the first guess was made.
            val r = projectForCrs(inicial, if (code == null && referencia != null) automaticUtmCrs(referencia) else crs)
            val ex = x - r.x; val ey = y - r.y
            if (abs(ex) < 0.0000001 && abs(ey) < 0.0000001) return inicial
            val plano = PlanoLocal(inicial)
            // Turns the metre residual into degrees using the local metres per degree times
            // 0.9996.
            inicial = GeoPoint(
                inicial.lat + ey / (plano.metrosPorGradoLat * 0.9996),
                inicial.lon + ex / (plano.metrosPorGradoLon * 0.9996)
            )
        }
        // After four steps, the last estimate is returned even if the residual is still above the
        // tolerance.
        return inicial
    }

    fun unidad(crs: String): String = projectForCrs(GeoPoint(0.0, 0.0), crs).unidad
}
