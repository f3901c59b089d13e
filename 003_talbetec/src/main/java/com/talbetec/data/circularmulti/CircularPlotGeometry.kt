/*
 * Describes a circular plot by its area in square metres and records whether the user entered a
 * radius or an area. Radius, hectares and the per-hectare expansion factor are all derived from
 * that area.
 */
package com.talbetec.data.circularmulti

import kotlin.math.PI
import kotlin.math.sqrt
import org.json.JSONObject

/** Canonical simple-plot geometry. Ha is derived, never stored as an independent constant. */
data class CircularPlotGeometry(
    val areaM2: Double,
    val input: CircularDimensionInput = CircularDimensionInput.RADIUS,
) {
    /**
     * This inverts area = πr². For example, 500 m² gives a radius of about 12.62 m, 0.05 ha and a
     * factor of 20. An area of zero makes the factor infinite.
     */
    val radiusM: Double get() = sqrt(areaM2 / PI)
    val areaHa: Double get() = areaM2 / 10_000.0
    val expansionFactorHa: Double get() = 10_000.0 / areaM2

    fun toJson(): JSONObject = JSONObject().apply {
        put("areaM2", areaM2)
        put("input", input.name)
    }

    companion object {
        fun fromRadius(radiusM: Double): CircularPlotGeometry =
            CircularPlotGeometry(PI * radiusM * radiusM, CircularDimensionInput.RADIUS)

        fun fromArea(areaM2: Double): CircularPlotGeometry =
            CircularPlotGeometry(areaM2, CircularDimensionInput.AREA)

        fun fromJson(json: JSONObject): CircularPlotGeometry {
            val area = json.getDouble("areaM2")
            // A missing or unrecognised input name falls back to RADIUS; matching ignores case.
            val input = json.optString("input").trim().let { raw ->
                CircularDimensionInput.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
            } ?: CircularDimensionInput.RADIUS
            return CircularPlotGeometry(area, input)
        }
    }
}
