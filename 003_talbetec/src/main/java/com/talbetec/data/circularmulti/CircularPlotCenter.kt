/*
 * Holds a plot center's geographic coordinates with an optional projected UTM reading, and
 * converts it to and from JSON. fromPoint builds it from a GeoPoint and a CRS code, and fills the
 * UTM fields only when the conversion succeeds. toJson and fromJson carry every field across.
 */
package com.talbetec.data.circularmulti

import com.talbetec.data.GeoPoint
import com.talbetec.data.squareplot.nullableDouble
import com.talbetec.data.squareplot.nullableInt
import com.talbetec.data.squareplot.nullableString
import com.talbetec.data.squareplot.putNullable
import com.talbetec.data.utmForCrs
import org.json.JSONObject

/** Persisted center supporting geographic reuse and projected traceability. */
data class CircularPlotCenter(
    val latitude: Double,
    val longitude: Double,
    val crsCode: String = "EPSG:4326",
    val epsg: Int? = crsCode.substringAfter("EPSG:", missingDelimiterValue = "").trim().toIntOrNull(),
    val utmZone: Int? = null,
    val hemisphere: String? = null,
    val easting: Double? = null,
    val northing: Double? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("latitude", latitude)
        put("longitude", longitude)
        put("crsCode", crsCode)
        putNullable("epsg", epsg)
        putNullable("utmZone", utmZone)
        putNullable("hemisphere", hemisphere)
        putNullable("easting", easting)
        putNullable("northing", northing)
    }

    companion object {
        /**
         * The epsg value is the number after "EPSG:", the same rule as the constructor default.
         * For example, "EPSG:32718" gives 32718, while a code without that prefix or with a
         * non-numeric tail gives null.
         */
        fun fromPoint(point: GeoPoint, crsCode: String): CircularPlotCenter {
            // runCatching turns any failure of the UTM conversion into null, so the center is
            // still built with zone, hemisphere, easting and northing left null.
            val utm = runCatching { point.utmForCrs(crsCode) }.getOrNull()
            return CircularPlotCenter(
                latitude = point.lat,
                longitude = point.lon,
                crsCode = crsCode,
                epsg = crsCode.substringAfter("EPSG:", missingDelimiterValue = "").trim().toIntOrNull(),
                utmZone = utm?.zone,
                hemisphere = utm?.hemisphere,
                easting = utm?.easting,
                northing = utm?.northing,
            )
        }

        /**
         * Latitude and longitude are required, and getDouble throws if either is absent. A missing
         * crsCode becomes "EPSG:4326", and epsg is read back as stored rather than derived again
         * from crsCode.
         */
        fun fromJson(json: JSONObject): CircularPlotCenter = CircularPlotCenter(
            latitude = json.getDouble("latitude"),
            longitude = json.getDouble("longitude"),
            crsCode = json.optString("crsCode", "EPSG:4326"),
            epsg = json.nullableInt("epsg"),
            utmZone = json.nullableInt("utmZone"),
            hemisphere = json.nullableString("hemisphere"),
            easting = json.nullableDouble("easting"),
            northing = json.nullableDouble("northing"),
        )
    }
}
