/*
 * Works out which coordinate reference system a shapefile's .prj text describes, and converts
 * coordinates from that system to WGS 84 latitude/longitude. detect runs an ordered chain of
 * checks and returns the first one that matches as a Detection holding a code and a user-facing
 * reason. The checks run in this order: EPSG authority codes, UTM zone names, Transverse Mercator
 * parameters, Web Mercator keywords, plain geographic WGS 84, then the GTM definition. The EPSG
 * codes it yields fall in the ranges that normalizeSupportedCode accepts. toWgs84 normalizes its
 * code again, dispatches on it and rejects results outside valid latitude/longitude ranges. The
 * object holds no mutable state.
 */
package com.talbetec.data

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.exp

object ShapefileCrs {
    /**
     * Result of detect: code is null when the CRS could not be determined, and reason then
     * explains what the user should do; resolved is just a null check on code.
     */
    data class Detection(val code: String? = null, val reason: String) {
        val resolved: Boolean get() = code != null
    }

    /**
     * Captures the numeric EPSG code from the WKT1 AUTHORITY["EPSG","32616"] form or the WKT2
     * ID["EPSG",32616] form, with optional quotes and four or five digits.
     */
    private val authorityRegex = Regex(
        """(?:AUTHORITY|ID)\s*\[\s*"EPSG"\s*,\s*"?(\d{4,5})"?""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches UTM names such as WGS_1984_UTM_Zone_16N or "UTM zone 16S" and captures the zone
     * number and the hemisphere letter; \b stops the letter being the start of a longer word.
     */
    private val utmNameRegex = Regex(
        """UTM(?:[_\s]+ZONE)?[_\s]+(\d{1,2})[_\s]*([NS])\b""",
        RegexOption.IGNORE_CASE
    )

    fun normalizeSupportedCode(raw: String?): String? {
        // Checked first, so any identifier that esGtm accepts maps to the single GTM code before
        // numeric parsing could reject it.
        if (esGtm(raw)) return "ESRI:103598"
        val value = raw.orEmpty().trim()
        // Accepts a bare number or an EPSG: prefix with optional spaces, e.g. "epsg : 32616" gives
        // 32616; any other text, including null or blank input, returns null.
        val match = Regex("""^(?:EPSG\s*:\s*)?(\d{4,5})$""", RegexOption.IGNORE_CASE)
            .matchEntire(value) ?: return null
        val epsg = match.groupValues[1].toIntOrNull() ?: return null
        // Only these are supported: WGS 84 geographic, Web Mercator, and WGS 84 UTM zones 1–60
        // north (326xx) and south (327xx); any other EPSG code returns null.
        return when (epsg) {
            4326, 3857 -> "EPSG:$epsg"
            in 32601..32660 -> "EPSG:$epsg"
            in 32701..32760 -> "EPSG:$epsg"
            else -> null
        }
    }

    fun isSupported(raw: String?): Boolean = normalizeSupportedCode(raw) != null

    fun detect(prjText: String?): Detection {
        val text = prjText.orEmpty().trim()
        if (text.isBlank()) {
            return Detection(
                code = null,
                reason = "El Shapefile no incluye .prj; selecciona su CRS antes de importarlo."
            )
        }

        val upper = text.uppercase(Locale.ROOT)
        // Every EPSG code in the text is collected, because a projected CRS also carries the code
        // of its base geographic CRS.
        val authorityCandidates = authorityRegex.findAll(text)
            .mapNotNull { it.groupValues[1].toIntOrNull() }
            .toList()
        // 4326 is left out here because the GEOGCS inside a projected .prj can carry it too; the
        // first projected code found wins.
        authorityCandidates.firstOrNull {
            it == 3857 || it in 32601..32660 || it in 32701..32760
        }?.let {
            return Detection("EPSG:$it", "CRS identificado desde la autoridad EPSG del .prj.")
        }

        val isProjected = upper.contains("PROJCS[") || upper.contains("PROJCRS[")
        // 4326 is accepted only when the text has no PROJCS/PROJCRS section.
        if (!isProjected && authorityCandidates.any { it == 4326 }) {
            return Detection("EPSG:4326", "WGS 84 geografico identificado desde el .prj.")
        }

        utmNameRegex.find(upper)?.let { match ->
            val zone = match.groupValues[1].toIntOrNull()
            val north = match.groupValues[2].equals("N", ignoreCase = true)
            // A zone name alone is not enough: the datum must also be WGS 84, so a UTM name on
            // another datum falls through.
            if (zone != null && zone in 1..60 && isWgs84(upper)) {
                return Detection(
                    if (north) "EPSG:${32600 + zone}" else "EPSG:${32700 + zone}",
                    "Zona UTM WGS 84 identificada desde el nombre del .prj."
                )
            }
        }

        if (isProjected && isWgs84(upper) && isTransverseMercator(upper)) {
            val centralMeridian = parameter(text, "central_meridian")
                ?: parameter(text, "Longitude of natural origin")
            val falseNorthing = parameter(text, "false_northing")
                ?: parameter(text, "False northing")
            // Zona UTM cuyo meridiano central coincide exactamente con el del .prj
            val zone = centralMeridian?.let { ((it + 183.0) / 6.0).toInt() }
            val canonicalMeridian = zone?.times(6.0)?.minus(183.0)
            // Example: a central meridian of -93 gives (-93+183)/6 = 15, and 15·6-183 = -93
            // matches, so the zone is 15. GTM's -90.5 also gives zone 15, but its canonical -93
            // differs, so it falls through to the later GTM check.
            if (
                centralMeridian != null &&
                zone != null &&
                zone in 1..60 &&
                canonicalMeridian != null &&
                abs(centralMeridian - canonicalMeridian) < 1e-7
            ) {
                // Southern UTM zones use a false northing of 10,000,000, so any value below
                // 5,000,000, including a missing one, is treated as northern.
                val north = (falseNorthing ?: 0.0) < 5_000_000.0
                return Detection(
                    if (north) "EPSG:${32600 + zone}" else "EPSG:${32700 + zone}",
                    "Zona UTM WGS 84 derivada de los parametros del .prj."
                )
            }
        }

        // Keyword match, so a Web Mercator .prj without an EPSG authority is still recognised.
        if (
            upper.contains("PSEUDO_MERCATOR") ||
            upper.contains("WEB_MERCATOR") ||
            upper.contains("AUXILIARY_SPHERE")
        ) {
            return Detection("EPSG:3857", "Web Mercator identificado desde el .prj.")
        }

        // Reached only when no projected rule matched, e.g. a geographic WGS 84 .prj without an
        // EPSG authority.
        if (!isProjected && isWgs84(upper)) {
            return Detection("EPSG:4326", "WGS 84 geografico identificado desde el .prj.")
        }

        // GTM (Guatemala) por su definición: meridiano -90.5, escala 0.9998, falso este 500000.
        if (isProjected && isWgs84(upper) && isTransverseMercator(upper)) {
            val centralMeridian = parameter(text, "central_meridian") ?: parameter(text, "Longitude of natural origin")
            val scale = parameter(text, "scale_factor") ?: parameter(text, "Scale factor at natural origin")
            val falseEasting = parameter(text, "false_easting") ?: parameter(text, "False easting")
            val falseNorthing = parameter(text, "false_northing") ?: parameter(text, "False northing")
            // Exact comparisons: a missing false easting counts as 0 and fails, while a missing
            // false northing counts as 0 and passes.
            if (centralMeridian != null && abs(centralMeridian + 90.5) < 1e-9 &&
                scale != null && abs(scale - 0.9998) < 1e-12 &&
                (falseEasting ?: 0.0) == 500000.0 && (falseNorthing ?: 0.0) == 0.0) {
                return Detection("ESRI:103598", "GTM (Guatemala) identificado desde los parametros del .prj.")
            }
        }

        // Fallback when no rule matched: code stays null and resolved is false.
        return Detection(
            code = null,
            reason = "El .prj existe, pero su CRS no es inequívoco o no está soportado. " +
                "Indica EPSG:4326, EPSG:3857 o una zona WGS84 UTM (EPSG:326xx/327xx)."
        )
    }

    fun toWgs84(x: Double, y: Double, sourceCrs: String): GeoPoint {
        // NaN or infinite input is rejected up front with IllegalArgumentException.
        require(x.isFinite() && y.isFinite()) { "La geometria contiene coordenadas no finitas." }
        // Normalizing again lets callers pass "32616" or "epsg:32616"; an unsupported code throws
        // instead of returning a point.
        val normalized = normalizeSupportedCode(sourceCrs)
            ?: throw IllegalArgumentException("CRS no soportado: $sourceCrs")
        if (normalized == "ESRI:103598") {
            // GTM returns early with its own range check and message.
            return gtmToWgs84(x, y).also {
                require(it.lat.isFinite() && it.lon.isFinite() && it.lat in -90.0..90.0 && it.lon in -180.0..180.0) {
                    "Las coordenadas no son válidas para GTM; verifica que el archivo esté en metros GTM."
                }
            }
        }
        val epsg = normalized.substringAfter(':').toInt()
        // For the UTM branches, the zone is the code minus the hemisphere base, e.g. 32716 gives
        // zone 16, southern.
        val result = when (epsg) {
            // For 4326, x is longitude and y is latitude, so the arguments swap into GeoPoint(lat,
            // lon).
            4326 -> GeoPoint(y, x)
            3857 -> {
                val radius = 6_378_137.0
                val max = 2.0037508342789244E7
                // The limit equals π·radius (about 20,037,508 m), the half-extent of the Web
                // Mercator square; larger values are refused.
                require(abs(x) <= max && abs(y) <= max) {
                    "Coordenada fuera del dominio válido de EPSG:3857."
                }
                val lon = Math.toDegrees(x / radius)
                // Spherical inverse Mercator: y = 0 gives 2·atan(1) - π/2 = 0 latitude.
                val lat = Math.toDegrees(2.0 * atan(exp(y / radius)) - PI / 2.0)
                GeoPoint(lat, lon)
            }
            in 32601..32660 -> utmToWgs84(x, y, epsg - 32600, true)
            in 32701..32760 -> utmToWgs84(x, y, epsg - 32700, false)
            else -> error("CRS no soportado: $normalized")
        }
        // Final guard: a wrong zone, hemisphere or unit can push the result out of range or to
        // NaN, and this turns that into an explanatory error.
        require(result.lat.isFinite() && result.lon.isFinite() &&
            result.lat in -90.0..90.0 && result.lon in -180.0..180.0
        ) {
            "Las coordenadas no son válidas para $normalized; verifica zona, hemisferio y unidades."
        }
        return result
    }

    private fun isWgs84(upper: String): Boolean =
        upper.replace("TOWGS84", "").let {
            it.contains("WGS_1984") || it.contains("WGS 84") || it.contains("WGS84")
        }

    private fun isTransverseMercator(upper: String): Boolean =
        upper.contains("TRANSVERSE_MERCATOR") || upper.contains("TRANSVERSE MERCATOR")

    /**
     * Reads the first PARAMETER with that name, case-insensitively, as a signed decimal with an
     * optional exponent; returns null when it is absent or cannot be parsed.
     */
    private fun parameter(wkt: String, name: String): Double? {
        val escaped = Regex.escape(name).replace("\\ ", "[_\\s]+")
        val pattern = Regex(
            """PARAMETER\s*\[\s*"$escaped"\s*,\s*([-+]?\d+(?:\.\d+)?(?:[Ee][-+]?\d+)?)""",
            RegexOption.IGNORE_CASE
        )
        return pattern.find(wkt)?.groupValues?.get(1)?.toDoubleOrNull()
    }
}
