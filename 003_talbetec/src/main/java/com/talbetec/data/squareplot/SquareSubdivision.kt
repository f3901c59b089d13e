/*
 * Holds the requested subplot side in metres and converts it to and from JSON under the key sideM.
 */
package com.talbetec.data.squareplot

import org.json.JSONObject

data class SquareSubdivision(
    val sideM: Double
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("sideM", sideM)
    }

    companion object {
        /**
         * getDouble throws JSONException if sideM is missing or not numeric.
         */
        fun fromJson(json: JSONObject): SquareSubdivision {
            return SquareSubdivision(
                sideM = json.getDouble("sideM")
            )
        }
    }
}
