package com.talbetec.data

import net.sf.geographiclib.Geodesic

// Herramientas de rumbo y rodalizacion.
// Toda la geodesia va por GeographicLib (WGS84, formulas elipsoidales).
object RouteTools {

    // Punto destino desde origen + rumbo (grados azimut) + distancia (metros).
    fun destination(from: GeoPoint, bearingDeg: Double, distanceM: Double): GeoPoint {
        // Throws IllegalArgumentException, so traverse stops at the first leg with a bad distance.
        require(distanceM.isFinite() && distanceM >= 0.0) {
            "La distancia debe ser un numero finito mayor o igual a cero"
        }
        // Se normaliza el azimut a [0, 360).
        val azimut = ((bearingDeg % 360.0) + 360.0) % 360.0
        val result = Geodesic.WGS84.Direct(from.lat, from.lon, azimut, distanceM)
        // Wraps longitude into [-180, 180), so 190 becomes -170.
        val lonNorm = ((result.lon2 + 540.0) % 360.0) - 180.0
        return GeoPoint(result.lat2, lonNorm)
    }

    // Rumbo (grados azimut 0..360) desde 'from' hacia 'to'.
    fun bearing(from: GeoPoint, to: GeoPoint): Double {
        val inv = Geodesic.WGS84.Inverse(from.lat, from.lon, to.lat, to.lon)
        // azi1 comes back signed, so -90 becomes 270.
        return ((inv.azi1 % 360.0) + 360.0) % 360.0
    }

    // Distancia elipsoidal en metros entre dos puntos.
    fun distanceM(from: GeoPoint, to: GeoPoint): Double = geodesicDistanceMeters(from, to)

    // Realiza poligonales encadenadas desde un punto origen dada una
    // secuencia de rumbos y distancias. Devuelve la lista de vertices
    // (abierto, sin repetir el ultimo vertice automaticamente).
    fun traverse(origin: GeoPoint, legs: List<Pair<Double, Double>>): List<GeoPoint> {
        // Each leg is (bearing degrees, distance m). The origin is always first, so the result
        // holds legs.size + 1 points, or only the origin with no legs.
        val pts = mutableListOf(origin)
        var current = origin
        for ((brng, dist) in legs) {
            current = destination(current, brng, dist)
            pts.add(current)
        }
        return pts
    }

    // Convierte un azimut (0-360) a notacion cuadrantal (N/S grados E/O).
    fun azimutACuadrantal(azimut: Double): String {
        val az = ((azimut % 360.0) + 360.0) % 360.0
        return when {
            // Bounds are inclusive: exactly 90 gives "N 90.0 E" and 180 gives "S 0.0 E".
            az <= 90.0 -> "N %.1f E".format(az)
            az <= 180.0 -> "S %.1f E".format(180.0 - az)
            az <= 270.0 -> "S %.1f O".format(az - 180.0)
            else -> "N %.1f O".format(360.0 - az)
        }
    }

    // Normaliza la entrada de rumbo: acepta decimal puro ("332") o formato
    // cuadrantal ("S 80 O", "N 12,5 E"; W se trata como O). Devuelve
    // azimut 0-360 o null si no pudo interpretarlo.
    fun parseBearing(text: String): Double? {
        // W is rewritten to O before any matching, so both letters are accepted for west.
        val s = text.trim().uppercase().replace("W", "O")
        if (s.isEmpty()) return null

        // Forma decimal directa
        s.toDoubleOrNull()?.let { val az = ((it % 360.0) + 360.0) % 360.0; return az }

        // Forma cuadrantal: [NS] grados [EO]
        val m = Regex("""^([NS])\s*([0-9]+(?:[.,][0-9]+)?)\s*([EO])$""").find(s) ?: return null
        val ns = m.groupValues[1]
        // A comma is accepted as the decimal separator.
        val ang = m.groupValues[2].replace(",", ".").toDoubleOrNull() ?: return null
        val eo = m.groupValues[3]

        val az = when (Pair(ns, eo)) {
            "N" to "E" -> ang
            "S" to "E" -> 180.0 - ang
            "S" to "O" -> 180.0 + ang
            "N" to "O" -> 360.0 - ang
            else -> return null
        }
        // Angles over 90 are not rejected. "N 100 O" yields 260.
        return ((az % 360.0) + 360.0) % 360.0
    }
}
