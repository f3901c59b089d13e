package com.talbetec.data.georref

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Un datum geodésico: un [Elipsoide] asociado al sistema geocéntrico WGS84 (ECEF) a través de una
 * transformación de Helmert (3 o 7 parámetros), más un marcador de datum histórico NAD27.
 *
 *  - Con [parametrosAWgs84] se aplica Helmert sobre las coordenadas geocéntricas del datum.
 *  - Con [esNad27] y sin parámetros se usa un desplazamiento regional aproximado ([nad27Regional]).
 *
 * La inversa se obtiene iterando el mismo Helmert y luego resolviendo geodésicas contra el elipsoide
 * del datum, con un refinamiento numérico final contra [aWgs84].
 */
class Datum(
    val nombre: String,
    val elipsoide: Elipsoide,
    /** 3 o 7 parámetros [tx, ty, tz, rx, ry, rz, escalaPpm] hacia WGS84; null = sin transformación. */
    val parametrosAWgs84: DoubleArray? = null,
    /** true cuando el datum está identificado; false si es desconocido/arbitrario. */
    val reconocido: Boolean = true,
    val esNad27: Boolean = false,
) {

    /** true si la reproyección a WGS84 no es trivial (datum NAD27 o parámetros de Helmert). */
    val requiereTransformacion: Boolean get() = esNad27 || parametrosAWgs84 != null

    /** Convierte coordenadas geográficas de ESTE datum a geográficas WGS84. `[lat, lon]` en grados. */
    fun aWgs84(lat: Double, lon: Double): DoubleArray {
        // The NAD27 shift region is chosen from the input coordinates, which are in this datum.
        val p = parametrosAWgs84 ?: if (esNad27) nad27Regional(lat, lon) else null
        // Mismo elipsoide que WGS84 y sin parámetros de Helmert: se devuelve sin cambios.
        if (p == null && elipsoide.a == Elipsoide.WGS84.a && abs(elipsoide.e2 - Elipsoide.WGS84.e2) < 1e-9) {
            return doubleArrayOf(lat, lon)
        }
        // Points are placed on the ellipsoid surface with height 0, so ellipsoidal height never
        // enters the result.
        val xyz = geocentricas(elipsoide, Math.toRadians(lat), Math.toRadians(lon))
        val xyzWgs = if (p != null) helmert(xyz, p) else xyz
        val g = geodesicas(Elipsoide.WGS84, xyzWgs[0], xyzWgs[1], xyzWgs[2])
        return doubleArrayOf(Math.toDegrees(g[0]), Math.toDegrees(g[1]))
    }

    /** Convierte coordenadas geográficas WGS84 a geográficas de ESTE datum (inversa). `[lat, lon]` en grados. */
    fun desdeWgs84(lat: Double, lon: Double): DoubleArray {
        // Here the NAD27 region is chosen from WGS84 coordinates, so near a region border it can
        // differ from the region aWgs84 picks. The refinement loop below absorbs that.
        val p = parametrosAWgs84 ?: if (esNad27) nad27Regional(lat, lon) else null
        if (p == null && elipsoide.a == Elipsoide.WGS84.a && abs(elipsoide.e2 - Elipsoide.WGS84.e2) < 1e-9) {
            return doubleArrayOf(lat, lon)
        }
        val destino = geocentricas(Elipsoide.WGS84, Math.toRadians(lat), Math.toRadians(lon))
        var xyz = destino
        if (p != null) {
            if (p.size < 7) {
                // With only a translation the inverse is exact: subtract the shift.
                xyz = doubleArrayOf(destino[0] - p[0], destino[1] - p[1], destino[2] - p[2])
            } else {
                // Inversa de Helmert por iteración de punto fijo: x += destino − Helmert(x).
                var x = destino.copyOf()
                // Helmert is the identity plus arc-second rotations and a ppm scale. Each pass
                // shrinks the residual by roughly that factor.
                repeat(6) {
                    val fwd = helmert(x, p)
                    x = doubleArrayOf(x[0] + (destino[0] - fwd[0]), x[1] + (destino[1] - fwd[1]), x[2] + (destino[2] - fwd[2]))
                }
                xyz = x
            }
        }
        val g = geodesicas(elipsoide, xyz[0], xyz[1], xyz[2])
        val latDeg = Math.toDegrees(g[0])
        // Refinar por inversión numérica contra aWgs84().
        var crudaLat = latDeg
        var crudaLon = Math.toDegrees(g[1])
        // This is a fixed-point correction with a unit Jacobian. It makes aWgs84(result) reproduce
        // the input to about 1e-13 degrees.
        repeat(8) {
            val est = aWgs84(crudaLat, crudaLon)
            val dLat = lat - est[0]
            // This wraps the longitude difference into [-180, 180). Example: lon 179.9, est -179.9
            // gives (899.8 % 360) - 180 = -0.2.
            val dLon = ((lon - est[1] + 540.0) % 360.0) - 180.0
            crudaLat += dLat
            crudaLon += dLon
            if (abs(dLat) < 1e-13 && abs(dLon) < 1e-13) return doubleArrayOf(crudaLat, crudaLon)
        }
        return doubleArrayOf(crudaLat, crudaLon)
    }

    companion object {
        /** WGS84 (identidad). */
        val WGS84 = Datum("WGS 84", Elipsoide.WGS84)

        /**
         * Aproximación de 3 parámetros (traslación) de NAD27 hacia WGS84 según la región.
         */
        fun nad27Regional(lat: Double, lon: Double): DoubleArray = when {
            // Ranges are inclusive and checked in order. The overlap (lat 14–18.6, lon -92.5..-86)
            // goes to Central America. Any point outside both boxes, anywhere, gets the last
            // shift.
            lat in 7.0..18.6 && lon in -92.5..-77.0 ->       // América Central
                doubleArrayOf(0.0, 125.0, 194.0)
            lat in 14.0..33.0 && lon in -118.0..-86.0 ->     // México
                doubleArrayOf(-12.0, 130.0, 190.0)
            else ->                                          // resto de América del Norte
                doubleArrayOf(-8.0, 160.0, 176.0)
        }

        /** Geodésicas (rad) → geocéntricas ECEF (m) sobre el elipsoide [el]. */
        internal fun geocentricas(el: Elipsoide, lat: Double, lon: Double): DoubleArray {
            val s = sin(lat)
            // n is the prime-vertical radius of curvature at this latitude.
            val n = el.a / sqrt(1 - el.e2 * s * s)
            return doubleArrayOf(
                n * cos(lat) * cos(lon),
                n * cos(lat) * sin(lon),
                n * (1 - el.e2) * s,
            )
        }

        /** Aplica la transformación de Helmert (3 o 7 parámetros) a [xyz] hacia WGS84. */
        internal fun helmert(xyz: DoubleArray, p: DoubleArray): DoubleArray {
            val tx = p[0]; val ty = p[1]; val tz = p[2]
            // Fewer than 7 values means translation only. At least 3 are required.
            if (p.size < 7) return doubleArrayOf(xyz[0] + tx, xyz[1] + ty, xyz[2] + tz)
            // Rotations are in arc-seconds and the scale in ppm: p[6] = 1.5 gives d = 1.0000015.
            val asegToRad = PI / (180.0 * 3600.0)
            val rx = p[3] * asegToRad; val ry = p[4] * asegToRad; val rz = p[5] * asegToRad
            val d = 1.0 + p[6] * 1.0e-6
            val x = xyz[0]; val y = xyz[1]; val z = xyz[2]
            // This is the small-angle rotation matrix with position-vector signs.
            return doubleArrayOf(
                tx + d * ( x     - rz * y + ry * z),
                ty + d * ( rz * x +     y - rx * z),
                tz + d * (-ry * x + rx * y +     z),
            )
        }

        /** ECEF (m) → geodésicas (rad) sobre [el] por iteración. Devuelve [lat, lon]. */
        internal fun geodesicas(el: Elipsoide, x: Double, y: Double, z: Double): DoubleArray {
            val lon = atan2(y, x)
            val p = hypot(x, y)
            // The starting guess assumes height 0. Iteration stops when latitude changes by under
            // 1e-15 rad, or after 10 passes.
            var lat = atan2(z, p * (1 - el.e2))
            repeat(10) {
                val s = sin(lat)
                val n = el.a / sqrt(1 - el.e2 * s * s)
                val h = p / cos(lat) - n
                val nueva = atan2(z, p * (1 - el.e2 * n / (n + h)))
                if (abs(nueva - lat) < 1e-15) { lat = nueva; return doubleArrayOf(lat, lon) }
                lat = nueva
            }
            return doubleArrayOf(lat, lon)
        }

        /**
         * Resuelve un [Datum] a partir del nombre geodésico del WKT, del elipsoide y de
         * `TOWGS84[...]` (si viene). Si el nombre no se reconoce, devuelve un datum no reconocido
         * sobre el elipsoide dado o WGS84.
         */
        fun porNombre(
            nombre: String,
            elipsoide: Elipsoide?,
            towgs84: DoubleArray?,
        ): Datum {
            val raw = nombre.uppercase()
            // "D_North_American_1983" becomes "NORTH_AMERICAN_1983", and "WGS 84" becomes
            // "WGS_84".
            val key = raw.replace(Regex("[^A-Z0-9]+"), "_").removePrefix("D_").trim('_')
            // Hay TOWGS84: se usan esos parámetros (todos en cero = sin transformación).
            if (towgs84 != null) {
                // An empty TOWGS84 array also counts as identity. An explicit TOWGS84 takes
                // precedence over any name match below.
                val esIdentidad = towgs84.all { it == 0.0 }
                return Datum(
                    nombre = nombre,
                    elipsoide = elipsoide ?: Elipsoide.WGS84,
                    parametrosAWgs84 = if (esIdentidad) null else towgs84,
                    reconocido = true,
                )
            }
            // Matching is by substring, so the order of these checks decides which family wins.
            if (key.contains("WGS_1984") || key.contains("WGS84") || key.contains("WGS_84") ||
                key.contains("WORLD_GEODETIC_SYSTEM_1984")) {
                return Datum(nombre, elipsoide ?: Elipsoide.WGS84)
            }
            if (key.contains("NORTH_AMERICAN_1927") || key.contains("NAD27") ||
                key.contains("NAD_1927") || key.contains("NORTH_AMERICAN_DATUM_1927")) {
                return Datum(nombre, elipsoide ?: Elipsoide.CLARKE_1866,
                    esNad27 = true, reconocido = true)
            }
            // Realizaciones modernas tratadas como coincidentes con WGS84 (sin transformación).
            val igualAWgs = listOf(
                "NORTH_AMERICAN_1983", "NAD83", "NAD_1983", "NORTH_AMERICAN_DATUM_1983",
                "SIRGAS", "MAGNA", "ITRF", "ETRS", "EUROPEAN_TERRESTRIAL_REFERENCE",
                "GDA", "REGVEN", "RED_GEODESICA_VENEZOLANA", "CR05", "COSTA_RICA_2005",
                "RGF_1993", "RGF93", "NZGD_2000", "IGS", "GRS_1980",
            )
            if (igualAWgs.any { key.contains(it) }) {
                // GRS80 is the default ellipsoid here. Because it passes the WGS84 identity test,
                // these datums are returned unchanged.
                return Datum(nombre, elipsoide ?: Elipsoide.GRS80, reconocido = true)
            }
            return Datum(nombre, elipsoide ?: Elipsoide.WGS84, reconocido = false)
        }
    }
}
