package com.talbetec.data

import java.text.Normalizer
import java.util.Locale

/**
 * Utilidades PURAS para convertir lo que el usuario escribe en la caja de
 * destino en un [GeoPoint].
 *
 * Formatos aceptados:
 *  - Decimales: "-37.971234, -71.423456"
 *  - DMS: `37°58'16.5"S 71°25'24.8"W`
 *  - UTM con zona explícita: `19H 610232 5795481`, `19 H 0610232 5795481`,
 *    `19H 610232.4 5795481.9`.
 *  - UTM sin zona (usa la zona de trabajo): `610232 5795481`
 *
 * Regla UTM: en coordenadas UTM el green estricto es este|norte, así que
 * con dos números el menor es Este y el mayor es Norte. Valores fuera de
 * rango UTM usual (Este 100.000-900.000, Norte 0-10.000.000) no parsean.
 *
 * Ninguna función toca geodesia avanzada: se apoyan en [wgs84ToUtm] /
 * [utmToWgs84].
 */

/** Letras de banda latitudinal MGRS válidas (C-X, sin I ni O). */
private val MGRS_BANDS = "CDEFGHJKLMNPQRSTUVWX"

fun mgrsBandIsNorthern(band: Char): Boolean? =
    band.uppercaseChar().takeIf { it in MGRS_BANDS }?.let { it >= 'N' }

/** Zona UTM de trabajo derivada de [point] (UTM ligeros). */
fun utmZoneHintFor(point: GeoPoint): UtmZoneHint? = runCatching {
    // The hemisphere comes from the sign of the latitude, so the equator counts as northern. Any
    // failure in wgs84ToUtm yields a null hint.
    UtmZoneHint(zone = wgs84ToUtm(point).zone, northern = point.lat >= 0.0)
}.getOrNull()

/**
 * Parsea el texto del destino. [zoneHint] permite interpretar UTM ligeros
 * («610232 5795481»). Devuelve null si el texto no se reconoce.
 */
fun parseDestinationCoordinate(
    text: String,
    zoneHint: UtmZoneHint? = null,
): ParsedDestination? {
    val raw = text.trim()
    if (raw.isEmpty()) return null
    // El orden importa: UTM y sexagesimal antes que el decimal genérico.
    parseUtmDestination(raw)?.let { return it }
    parseDmsDestination(raw)?.let { return it }
    parseDecimalDestination(raw)?.let { return it }
    if (zoneHint != null) parseBareUtmDestination(raw, zoneHint)?.let { return it }
    return null
}

/**
 * NaN and infinite values fail the range checks. The exact point (0, 0) is also treated as
 * implausible.
 */
fun pointIsPlausible(point: GeoPoint): Boolean =
    point.lat.isFinite() && point.lon.isFinite() &&
        point.lat in -90.0..90.0 && point.lon in -180.0..180.0 &&
        !(point.lat == 0.0 && point.lon == 0.0)

// ─── Decimales ──────────────────────────────────────────────────────────

internal fun parseDecimalDestination(raw: String): ParsedDestination? {
    // Commas become spaces, so a comma used as a decimal separator splits the number: "-37,97
    // -71,42" gives four numbers and is rejected.
    val numbers = Regex("-?\\d+(?:\\.\\d+)?").findAll(raw.replace(",", " "))
        .map { it.value }.toList()
    if (numbers.size != 2) return null
    // Evita ambigüedad con UTM sin zona ("610232 5795481"): decimal exige
    // al menos un número con punto; dos enteros no se leen como decimal.
    if (numbers.none { it.contains('.') }) return null
    // The first number is always latitude and the second longitude. There is no swap.
    val lat = numbers[0].toDoubleOrNull() ?: return null
    val lon = numbers[1].toDoubleOrNull() ?: return null
    val point = GeoPoint(lat, lon)
    if (!pointIsPlausible(point)) return null
    return ParsedDestination(
        point,
        DestinationFormat.DECIMAL,
        String.format(Locale.US, "%.6f, %.6f", lat, lon),
    )
}

// ─── Grados sexagesimales (DMS y DM) ────────────────────────────────────

internal fun parseDmsDestination(raw: String): ParsedDestination? {
    // Debe PARECER sexagesimal: al menos un símbolo de grado/minuto/segundo.
    // (Evita robar inputs decimales o UTM.)
    if (!raw.contains('°') && !raw.contains('\'') && !raw.contains('"')) return null
    // Uppercasing lets lowercase hemisphere letters match. Commas become dots, so "16,5" seconds
    // reads as 16.5.
    val text = raw.uppercase(Locale.US).replace(",", ".")
    // Cada hemisferio: grados, minutos y segundos opcionales, luego N/S/E/W/O.
    // N/S acompañan a latitud; E/W/O a longitud; el orden es libre. Los grados
    // empiezan donde empieza el número y pueden llevar decimales (37.5°S).
    val hem = Regex("(?<![\\d.])(\\d{1,3}(?:\\.\\d+)?)\\s*°\\s*(\\d{1,2})?\\s*'?\\s*(\\d{1,2}(?:\\.\\d+)?)?\\s*\"?\\s*([NSEWO])")
    val matches = hem.findAll(text).toList()
    // Exactly two hemisphere groups are required.
    if (matches.size != 2) return null
    var lat: Double? = null
    var lon: Double? = null
    for (m in matches) {
        val deg = m.groupValues[1].toDoubleOrNull() ?: return null
        val min = m.groupValues[2].toDoubleOrNull() ?: 0.0
        val sec = m.groupValues[3].toDoubleOrNull() ?: 0.0
        // Minutes or seconds of 60 or more are rejected. Degrees are limited only by
        // pointIsPlausible.
        if (min >= 60 || sec >= 60) return null
        // 37°58'16.5" becomes 37 + 58/60 + 16.5/3600 = 37.971250.
        val value = deg + min / 60.0 + sec / 3600.0
        when (m.groupValues[4]) {
            "N" -> lat = value
            "S" -> lat = -value
            "E" -> lon = value
            "O", "W" -> lon = -value
        }
    }
    // Two N/S groups or two E/W groups leave one axis null and fail here.
    val la = lat ?: return null
    val lo = lon ?: return null
    val point = GeoPoint(la, lo)
    if (!pointIsPlausible(point)) return null
    return ParsedDestination(
        point,
        DestinationFormat.GRADOS_MINUTOS_SEGUNDOS,
        toDms(la, isLat = true) + "  " + toDms(lo, isLat = false),
    )
}

// ─── UTM (con zona o sin zona con pista) ────────────────────────────────

internal fun parseUtmDestination(raw: String): ParsedDestination? {
    val text = raw.uppercase(Locale.US).replace(",", " ")
    val zoneMatch = Regex("\\b([1-9]|[1-5][0-9]|60)\\s*([A-HJ-NP-Z])\\b").find(text) ?: return null
    val zone = zoneMatch.groupValues[1].toIntOrNull() ?: return null
    val band = zoneMatch.groupValues[2].first()
    // Letra de banda latitudinal MGRS -> hemisferio (N = norte, M = sur).
    val northern = mgrsBandIsNorthern(band) ?: when (band) {
        'N' -> true
        'S' -> false
        else -> return null
    }
    // Only the text after the zone token is scanned, so the zone digits never count as a
    // coordinate.
    val rest = text.substring(zoneMatch.range.last + 1)
    // Numbers need four or more digits. Extra numbers are accepted here and only the smallest and
    // largest are used: "19H 610232 5795481" gives E 610232 and N 5795481.
    val numbers = Regex("\\d{4,}(?:\\.\\d+)?").findAll(rest)
        .map { it.value.toDouble() }.toList()
    if (numbers.size < 2) return null
    // Green estricto UTM: el menor es Este, el mayor es Norte.
    val easting = numbers.minOrNull() ?: return null
    val northing = numbers.maxOrNull() ?: return null
    // Rangos UTM estrictos para un número con zona explícita: válvula de
    // seguridad contra coordenadas imposibles.
    if (easting !in 100_000.0..900_000.0 || northing !in 0.0..10_000_000.0) return null
    // A conversion that throws yields null instead of propagating.
    val point = runCatching { utmToWgs84(easting, northing, zone, northern) }.getOrNull()
        ?: return null
    if (!pointIsPlausible(point)) return null
    val hemiLetter = if (northern) "N" else "S"
    return ParsedDestination(
        point,
        DestinationFormat.UTM,
        "UTM zona $zone$band (hemisferio $hemiLetter) · E %.0f · N %.0f".format(easting, northing),
    )
}

/** UTM ligero: «610232 5795481» sin zona, con la zona de trabajo como pista. */
internal fun parseBareUtmDestination(raw: String, hint: UtmZoneHint): ParsedDestination? {
    val numbers = Regex("\\d{4,}(?:\\.\\d+)?").findAll(raw.replace(",", " "))
        .map { it.value.toDouble() }.toList()
    // Exactly two numbers are required, unlike the zoned form.
    if (numbers.size != 2) return null
    // Un decimal genérico ("-37.97 -71.42" o "37.5 -71.4") no es UTM ligero:
    // debe resolverlo parseDecimalDestination. Descarta inputs que parecen
    // grados decimales insertos en la zona de trabajo.
    if (raw.contains('-')) return null
    val easting = numbers.minOrNull() ?: return null
    val northing = numbers.maxOrNull() ?: return null
    // Solo se acepta si cae en el rango UTM usual para valer como pista.
    if (easting !in 100_000.0..900_000.0 || northing !in 0.0..10_000_000.0) return null
    val point = runCatching {
        utmToWgs84(easting, northing, hint.zone, hint.northern)
    }.getOrNull() ?: return null
    if (!pointIsPlausible(point)) return null
    val hemiLetter = if (hint.northern) "N" else "S"
    return ParsedDestination(
        point,
        DestinationFormat.UTM,
        "UTM zona ${hint.zone}$hemiLetter (zona de trabajo) · E %.0f · N %.0f".format(easting, northing),
    )
}

// ─── Búsqueda por nombre de waypoint / base ─────────────────────────────
//
// «adelante» no puede parsear como coordenada. Normalizamos case/acentos
// y buscamos por contención, priorizando exactos y prefijos.

/** minúsculas sin acentos, con espacios colapsados. */
internal fun normalizeForSearch(value: String): String {
    // NFD splits accented letters into a base letter plus a combining mark, and \p{Mn} then strips
    // the mark: "Ñuble" becomes "nuble".
    val decomposed = Normalizer.normalize(value.lowercase(Locale.US), Normalizer.Form.NFD)
    return Regex("\\p{Mn}+").replace(decomposed, "")
        .replace(Regex("\\s+"), " ").trim()
}

/**
 * Filtra [candidates] contra [query]. Vacío -> primeros [limit].
 * Prioridad: exacto > prefijo > contenido > todas las palabras. Dentro de
 * cada banda, primero los nombres más cortos; los empates conservan el
 * orden de [candidates].
 */
fun searchDestinations(
    query: String,
    candidates: List<DestinationCandidate>,
    limit: Int = 30,
): List<DestinationCandidate> {
    val needle = normalizeForSearch(query)
    // A blank query returns the first limit candidates in input order.
    if (needle.isEmpty()) return candidates.take(limit)
    return candidates
        .mapNotNull { candidate ->
            val name = normalizeForSearch(candidate.label)
            val rank = when {
                name == needle -> 0
                name.startsWith(needle) -> 1
                name.contains(needle) -> 2
                // Cada palabra de la consulta está presente (orden libre).
                needle.split(' ').all { name.contains(it) } -> 3
                else -> null
            }
            // Candidates with no rank are dropped.
            rank?.let { it to candidate }
        }
        .sortedWith(compareBy({ it.first }, { it.second.label.length }))
        .take(limit)
        .map { it.second }
}
