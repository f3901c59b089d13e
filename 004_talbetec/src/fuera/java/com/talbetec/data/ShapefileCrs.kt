/*
 * Resolves textual CRS codes to a small canonical set, infers a Shapefile's CRS from its .prj WKT,
 * and converts projected or geographic coordinates to WGS 84 latitude/longitude.
 * normalizeSupportedCode is the shared gate: isSupported and toWgs84 both pass through it, so
 * toWgs84 accepts a code only if it normalizes. detect applies its rules in a fixed order, from
 * explicit EPSG authorities to names and then numeric parameters, and the first rule that matches
 * wins. National systems come from SistemasNacionales, and each result carries a user-facing
 * reason text.
 */
package com.talbetec.data

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.exp

/** Resolución, detección mínima y reproyección saliente para CRS de Shapefile. */
object ShapefileCrs {
    /**
     * A null code means detection failed; reason is shown to the user in both cases.
     */
    data class Detection(val code: String?, val reason: String) {
        val resolved: Boolean get() = code != null
    }

    fun normalizeSupportedCode(raw: String?): String? = when {
        raw.esGtm() -> "ESRI:103598"
        else -> {
            // Accepts a bare 4–5 digit code or an "EPSG:" prefix, ignoring case and spaces around
            // the colon. For example, " epsg : 32616 " is trimmed, yields 32616 and falls in the
            // northern UTM range, giving "EPSG:32616". A null raw becomes "" and returns null.
            val match = Regex("^(?:EPSG\\s*:\\s*)?(\\d{4,5})$", RegexOption.IGNORE_CASE)
                .matchEntire(raw?.trim().orEmpty()) ?: return null
            val code = match.groupValues[1].toIntOrNull() ?: return null
            when {
                code == 4326 || code == 3857 -> "EPSG:$code"
                code in 32601..32660 || code in 32701..32760 -> "EPSG:$code"
                code == 103598 -> "ESRI:103598"
                else -> SistemasNacionales.porEpsg(code)?.codigo
            }
        }
    }

    fun isSupported(raw: String?): Boolean = normalizeSupportedCode(raw) != null

    /**
     * Rule order matters: an earlier, stronger signal must win over a later, weaker one.
     */
    fun detect(prjText: String?): Detection {
        val wkt = prjText?.trim().orEmpty()
        // A missing or blank .prj cannot be guessed, so the user is asked to pick the CRS.
        if (wkt.isBlank()) return Detection(null, "El Shapefile no incluye .prj; selecciona su CRS antes de importarlo.")
        val upper = wkt.uppercase(Locale.ROOT)
        // Collects every EPSG code in document order, from WKT1 AUTHORITY and WKT2 ID nodes,
        // including codes of nested datum, ellipsoid or unit nodes, which is why the checks below
        // filter by value.
        val authorities = authorityRegex.findAll(wkt).mapNotNull { it.groupValues[1].toIntOrNull() }.toList()

        // Autoridad explícita y validada semánticamente: no basta su sola presencia.
        authorities.firstOrNull { it == 3857 || it in 32601..32660 || it in 32701..32760 }?.let {
            return Detection("EPSG:$it", "CRS identificado desde la autoridad EPSG del .prj.")
        }
        // 4326 is trusted only without a projected wrapper, because projected WKT also carries
        // 4326 inside its geographic part.
        if (!upper.contains("PROJCS[") && !upper.contains("PROJCRS[") && authorities.any { it == 4326 }) {
            return Detection("EPSG:4326", "WGS 84 geografico identificado desde el .prj.")
        }
        if (upper.contains("PROJCS[") || upper.contains("PROJCRS[")) {
            // Takes the first authority code that SistemasNacionales recognizes, whatever its
            // position.
            authorities.firstNotNullOfOrNull { code ->
                SistemasNacionales.porEpsg(code)
            }?.let {
                return Detection(it.codigo, "Sistema nacional identificado desde la autoridad EPSG del .prj.")
            }
            // Uppercases the projected name and strips non-alphanumerics, so "WGS_1984 Foo-Bar"
            // becomes "WGS1984FOOBAR" before it is compared with nombreEsriNormalizado.
            val projectedName = Regex("PROJ(?:CS|CRS)\\[\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                .find(wkt)?.groupValues?.get(1)?.uppercase(Locale.ROOT)
                ?.replace(Regex("[^A-Z0-9]+"), "")
            projectedName?.let { clave ->
                SistemasNacionales.todos.firstOrNull { it.nombreEsriNormalizado == clave }
            }?.let {
                return Detection(it.codigo, "Sistema nacional identificado desde el nombre del .prj.")
            }
        }

        // Sin autoridad EPSG reconocida: identifica GTM por su definición, no por nombre.
        if ((upper.contains("PROJCS[") || upper.contains("PROJCRS[")) &&
            isWgs84(upper) && isTransverseMercator(upper)
        ) {
            // Each parameter is read by its WKT1 name first, then by its WKT2 name.
            val centralMeridian = parameter(wkt, "central_meridian")
                ?: parameter(wkt, "Longitude of natural origin")
            val scale = parameter(wkt, "scale_factor")
                ?: parameter(wkt, "Scale factor at natural origin")
            val falseEasting = parameter(wkt, "false_easting")
                ?: parameter(wkt, "False easting")
            val falseNorthing = parameter(wkt, "false_northing")
                ?: parameter(wkt, "False northing")
            // GTM requires central meridian −90.5 and scale 0.9998. False easting must be present
            // and equal 500000, since a missing one defaults to 0 and fails. A missing false
            // northing counts as 0.
            if (centralMeridian != null && abs(centralMeridian + 90.5) < 1e-9 &&
                scale != null && abs(scale - 0.9998) < 1e-12 &&
                (falseEasting ?: 0.0) == 500000.0 && (falseNorthing ?: 0.0) == 0.0) {
                return Detection("ESRI:103598", "GTM (Guatemala) identificado desde los parametros del .prj.")
            }
        }
        // Name fallback for GTM, used only when its parameters did not match.
        if (Regex("PROJCS\\[\\s*\"GTM\"").containsMatchIn(upper) && isWgs84(upper)) {
            return Detection("ESRI:103598", "GTM (Guatemala) identificado desde el nombre del .prj.")
        }
        // For example, "WGS_1984_UTM_Zone_16N" contains "UTM_ZONE_16N", giving zone 16 and N,
        // hence EPSG:32616.
        utmNameRegex.find(upper)?.takeIf { isWgs84(upper) }?.let { match ->
            val zone = match.groupValues[1].toIntOrNull()
            val north = match.groupValues[2].equals("N", true)
            if (zone != null && zone in 1..60) return Detection("EPSG:${(if (north) 32600 else 32700) + zone}", "Zona UTM WGS 84 identificada desde el nombre del .prj.")
        }
        if ((upper.contains("PROJCS[") || upper.contains("PROJCRS[")) &&
            isWgs84(upper) && isTransverseMercator(upper)) {
            val centralMeridian = parameter(wkt, "central_meridian")
                ?: parameter(wkt, "Longitude of natural origin")
            val falseNorthing = parameter(wkt, "false_northing")
                ?: parameter(wkt, "False northing")
            // Derives the zone from the central meridian: −87 gives (−87+183)/6 = 16.
            val zone = centralMeridian?.let { ((it + 183.0) / 6.0).toInt() }
            val scale = parameter(wkt, "scale_factor")
                ?: parameter(wkt, "Scale factor at natural origin")
            val falseEasting = parameter(wkt, "false_easting") ?: parameter(wkt, "False easting")
            val latitudeOrigin = parameter(wkt, "latitude_of_origin")
                ?: parameter(wkt, "Latitude of natural origin")
            // Absent parameters are tolerated; parameters that are present must match UTM values.
            val otherParametersMatchUtm = (scale == null || abs(scale - 0.9996) < 1e-9) &&
                (falseEasting == null || falseEasting == 500000.0) &&
                (latitudeOrigin == null || latitudeOrigin == 0.0)
            if (zone != null && zone in 1..60 && otherParametersMatchUtm &&
                abs(centralMeridian!! - (zone * 6.0 - 183.0)) < 1e-7) {
                // A false northing of 5,000,000 or more marks the southern hemisphere, where UTM
                // uses 10,000,000.
                val south = (falseNorthing ?: 0.0) >= 5_000_000.0
                return Detection("EPSG:${(if (south) 32700 else 32600) + zone}", "Zona UTM WGS 84 derivada de los parametros del .prj.")
            }
        }
        // Web Mercator is recognized only by keywords, after the UTM and GTM rules.
        if (upper.contains("PSEUDO_MERCATOR") || upper.contains("WEB_MERCATOR") ||
            upper.contains("AUXILIARY_SPHERE")) {
            return Detection("EPSG:3857", "Web Mercator identificado desde el .prj.")
        }
        if (!upper.contains("PROJCS[") && !upper.contains("PROJCRS[") && isWgs84(upper)) {
            return Detection("EPSG:4326", "WGS 84 geografico identificado desde el .prj.")
        }
        return Detection(
            null,
            "El .prj existe, pero su CRS no es inequívoco o no está soportado. Indica EPSG:4326, " +
                "EPSG:3857, una zona WGS84 UTM (EPSG:326xx/327xx), GTM (ESRI:103598) o el código " +
                "EPSG del sistema oficial de tu país."
        )
    }

    /**
     * Returns GeoPoint(lat, lon) and throws IllegalArgumentException on non-finite input, an
     * unsupported CRS or a result outside the lat/lon ranges.
     */
    fun toWgs84(x: Double, y: Double, sourceCrs: String): GeoPoint {
        require(x.isFinite() && y.isFinite()) { "La geometria contiene coordenadas no finitas." }
        val crs = normalizeSupportedCode(sourceCrs) ?: throw IllegalArgumentException("CRS no soportado: $sourceCrs")
        // GTM gets its own branch and check, so the ESRI code never reaches the EPSG dispatch
        // below.
        if (crs == "ESRI:103598") {
            return gtmToWgs84(x, y).also {
                require(it.lat.isFinite() && it.lon.isFinite() && it.lat in -90.0..90.0 &&
                    it.lon in -180.0..180.0) {
                    "Las coordenadas no son válidas para GTM; verifica que el archivo esté en metros GTM."
                }
            }
        }
        return when (val epsg = crs.substringAfter(':').toInt()) {
            // For EPSG:4326, x is longitude and y is latitude.
            4326 -> GeoPoint(y, x)
            3857 -> {
                // 20,037,508.34 is π × 6,378,137, the spherical Mercator edge where longitude
                // reaches ±180.
                require(abs(x) <= 20_037_508.342789244 && abs(y) <= 20_037_508.342789244) {
                    "Coordenada fuera del dominio válido de EPSG:3857."
                }
                // Inverse spherical Mercator on the WGS 84 semi-major axis: y = 0 gives latitude
                // 0.
                val lon = Math.toDegrees(x / 6_378_137.0)
                val lat = Math.toDegrees(2.0 * atan(exp(y / 6_378_137.0)) - PI / 2.0)
                GeoPoint(lat, lon)
            }
            in 32601..32660 -> utmToWgs84(x, y, epsg - 32600, true)
            in 32701..32760 -> utmToWgs84(x, y, epsg - 32700, false)
            else -> SistemasNacionales.porEpsg(epsg)?.aWgs84(x, y)
                ?: throw IllegalStateException("CRS no soportado: $crs")
        }.also {
            // Catches wrong zone, hemisphere or units that still produce finite but impossible
            // coordinates.
            require(it.lat.isFinite() && it.lon.isFinite() && it.lat in -90.0..90.0 && it.lon in -180.0..180.0) {
                "Las coordenadas no son válidas para $crs; verifica zona, hemisferio y unidades."
            }
        }
    }

    /**
     * The quotes around the code are optional, so both AUTHORITY["EPSG","4326"] and
     * ID["EPSG",4326] match.
     */
    private val authorityRegex =
        Regex("(?:AUTHORITY|ID)\\s*\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d{4,5})\"?", RegexOption.IGNORE_CASE)
    private val utmNameRegex =
        Regex("UTM(?:[_\\s]+ZONE)?[_\\s]+(\\d{1,2})[_\\s]*([NS])\\b", RegexOption.IGNORE_CASE)
    /**
     * Expects uppercased text and matches the common WGS 84 spellings anywhere in the WKT.
     */
    private fun isWgs84(upper: String) = upper.contains("WGS_1984") ||
        upper.contains("WGS 84") || upper.contains("WGS84")
    private fun isTransverseMercator(upper: String) =
        upper.contains("TRANSVERSE_MERCATOR") || upper.contains("TRANSVERSE MERCATOR")

    private fun parameter(wkt: String, name: String): Double? {
        val quoted = Regex.escape(name).replace("\\ ", "[_\\s]+")
        // Returns the first numeric literal after the named PARAMETER, matching
        // case-insensitively. The first occurrence wins, and a non-numeric value gives null.
        return Regex(
            "PARAMETER\\s*\\[\\s*\"$quoted\"\\s*,\\s*" +
                "([-+]?\\d+(?:\\.\\d+)?(?:[Ee][-+]?\\d+)?)",
            RegexOption.IGNORE_CASE
        ).find(wkt)?.groupValues?.get(1)?.toDoubleOrNull()
    }
}
