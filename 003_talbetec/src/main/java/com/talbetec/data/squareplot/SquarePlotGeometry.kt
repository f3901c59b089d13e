package com.talbetec.data.squareplot

import org.json.JSONObject

/**
 * Geometry is normalized to area in square meters. Side, area in hectares and
 * expansion factor are derived from it; building from a side stores its square as area.
 */
data class SquarePlotGeometry(
    val areaM2: Double,
    val input: SquareDimensionInput = SquareDimensionInput.AREA
) {
    val sideM: Double get() = kotlin.math.sqrt(areaM2)
    val areaHa: Double get() = areaM2 / 10_000.0
    /**
     * Trees per hectare each tree stands for: a 400 m² plot gives 25. Zero area gives infinity.
     */
    val expansionFactorHa: Double get() = 10_000.0 / areaM2

    fun toJson(): JSONObject = JSONObject().apply {
        put("areaM2", areaM2)
        put("input", input.name)
    }

    companion object {
        fun fromArea(areaM2: Double) = SquarePlotGeometry(areaM2, SquareDimensionInput.AREA)
        /**
         * Side 20 m is stored as 400 m².
         */
        fun fromSide(sideM: Double) = SquarePlotGeometry(sideM * sideM, SquareDimensionInput.SIDE)

        fun fromJson(json: JSONObject): SquarePlotGeometry {
            // Matches case-insensitively. A missing or unknown value falls back to AREA.
            val input = json.optString("input").trim()
            return SquarePlotGeometry(
                areaM2 = json.getDouble("areaM2"),
                input = SquareDimensionInput.entries.firstOrNull { it.name.equals(input, true) }
                    ?: SquareDimensionInput.AREA
            )
        }
    }
}
