/*
 * Holds descriptive fields for a square-plot inventory and converts them to and from org.json
 * objects, with each field stored under a key equal to its property name.
 */
package com.talbetec.data.squareplot

import org.json.JSONObject

data class SquareInventoryMetadata(
    val site: String = "",
    val municipality: String = "",
    val technician: String = "",
    val date: String = "",
    val stratum: String = "",
    val crs: String = "WGS84",
    val notes: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("site", site)
        put("municipality", municipality)
        put("technician", technician)
        put("date", date)
        put("stratum", stratum)
        put("crs", crs)
        put("notes", notes)
    }

    companion object {
        /**
         * Missing keys become empty strings through optString, except crs, which falls back to
         * WGS84 like the constructor default, so reading toJson output yields an equal object.
         */
        fun fromJson(json: JSONObject): SquareInventoryMetadata =
            SquareInventoryMetadata(
                site = json.optString("site"),
                municipality = json.optString("municipality"),
                technician = json.optString("technician"),
                date = json.optString("date"),
                stratum = json.optString("stratum"),
                crs = json.optString("crs", "WGS84"),
                notes = json.optString("notes"),
            )
    }
}
