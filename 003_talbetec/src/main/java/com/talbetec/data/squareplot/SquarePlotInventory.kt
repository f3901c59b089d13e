/*
 * Holds one square-plot forest inventory as an immutable record and converts it to and from an
 * org.json document. toJson writes every field plus a fixed format tag. fromJson checks the schema
 * version and that tag before rebuilding the record, filling in defaults for optional fields.
 * Plots, trees, geometry, subdivision and metadata serialize through their own toJson and fromJson
 * methods, so changing any of them changes this document's shape.
 */
package com.talbetec.data.squareplot

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Default parameters are evaluated in order, so frequencyUnit becomes SUBPLOT only when a
 * subdivision is passed, and updatedAtMillis equals createdAtMillis unless it is given. A copy()
 * that changes only subdivision keeps the old frequencyUnit.
 */
data class SquarePlotInventory(
    val schemaVersion: Int = 1,
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    val objective: SquareInventoryObjective,
    val geometry: SquarePlotGeometry,
    val samplingDesign: SquareSamplingDesign = SquareSamplingDesign.FIXED_SQUARE,
    val nestedLevels: List<String> = emptyList(),
    val subdivision: SquareSubdivision? = null,
    val frequencyUnit: SquareFrequencyUnit = if (subdivision != null) SquareFrequencyUnit.SUBPLOT else SquareFrequencyUnit.PLOT,
    val diameterClassWidthCm: Double = 10.0,
    val diameterClassOriginCm: Double = 0.0,
    val metadata: SquareInventoryMetadata = SquareInventoryMetadata(),
    val stratumAreasHa: Map<String, Double> = emptyMap(),
    val plots: List<SquarePlotRecord> = emptyList(),
    val trees: List<SquareTreeRecord> = emptyList(),
    val createdAtMillis: Long = System.currentTimeMillis(),
    val updatedAtMillis: Long = createdAtMillis
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("schemaVersion", schemaVersion)
        // fromJson rejects any document without exactly this tag, so the string must stay
        // identical on both sides.
        put("format", "BELLENO_SQUARE_PLOT")
        put("id", id)
        put("projectId", projectId)
        put("objective", objective.name)
        put("samplingDesign", samplingDesign.name)
        put("nestedLevels", JSONArray(nestedLevels))
        put("geometry", geometry.toJson())
        putNullable("subdivision", subdivision?.toJson())
        put("frequencyUnit", frequencyUnit.name)
        put("diameterClassWidthCm", diameterClassWidthCm)
        put("diameterClassOriginCm", diameterClassOriginCm)
        put("metadata", metadata.toJson())
        // The stratum map is written only when it is non-empty. fromJson treats the missing key as
        // an empty map, so both cases round-trip to the same value.
        if (stratumAreasHa.isNotEmpty()) {
            put("stratumAreasHa", JSONObject().apply {
                stratumAreasHa.forEach { (stratum, area) -> put(stratum, area) }
            })
        }
        put("plots", JSONArray().apply { plots.forEach { put(it.toJson()) } })
        put("trees", JSONArray().apply { trees.forEach { put(it.toJson()) } })
        // Timestamps are epoch milliseconds. fromJson substitutes the current time when either one
        // is absent.
        put("createdAtMillis", createdAtMillis)
        put("updatedAtMillis", updatedAtMillis)
    }

    companion object {
        /**
         * Throws JSONException when schemaVersion, projectId or geometry is missing, because those
         * fields use the get accessors. Throws IllegalArgumentException from require when the
         * version is not 1 or the format tag differs.
         */
        fun fromJson(json: JSONObject): SquarePlotInventory {
            val version = json.getInt("schemaVersion")
            require(version == 1) { "Unsupported square-plot schema version: $version" }
            require(json.optString("format") == "BELLENO_SQUARE_PLOT") {
                "Not a BelleNo square-plot document"
            }
            val loadedTrees = json.optJSONArray("trees").toList(SquareTreeRecord::fromJson)
            val loadedPlots = json.optJSONArray("plots").toList(SquarePlotRecord::fromJson)
            return SquarePlotInventory(
                schemaVersion = version,
                id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
                projectId = json.getString("projectId"),
                objective = enumValueOrDefault(json.optString("objective"), SquareInventoryObjective.FOREST_STOCK),
                samplingDesign = enumValueOrDefault(
                    json.optString("samplingDesign"), SquareSamplingDesign.FIXED_SQUARE
                ),
                nestedLevels = json.optJSONArray("nestedLevels").toStringList(),
                geometry = SquarePlotGeometry.fromJson(json.getJSONObject("geometry")),
                subdivision = json.optJSONObject("subdivision")?.let(SquareSubdivision::fromJson),
                frequencyUnit = enumValueOrDefault(
                    json.optString("frequencyUnit"),
                    SquareFrequencyUnit.PLOT
                ),
                diameterClassWidthCm = json.optDouble("diameterClassWidthCm", 10.0),
                diameterClassOriginCm = json.optDouble("diameterClassOriginCm", 0.0),
                metadata = json.optJSONObject("metadata")?.let(SquareInventoryMetadata::fromJson)
                    ?: SquareInventoryMetadata(),
                stratumAreasHa = json.optJSONObject("stratumAreasHa")?.let { object_ ->
                    buildMap {
                        val keys = object_.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // optDouble returns NaN for a missing or non-numeric value, and NaN >
                            // 0.0 is false. So entries such as "A": 0, "B": -1 or "C": "x" are
                            // dropped, while "D": 2.5 is kept.
                            val area = object_.optDouble(key)
                            if (area > 0.0) put(key, area)
                        }
                    }
                }.orEmpty(),
                // Los plots cargados conservan su estado de evaluación guardado.
                plots = loadedPlots,
                trees = loadedTrees,
                createdAtMillis = json.optLong("createdAtMillis", System.currentTimeMillis()),
                updatedAtMillis = json.optLong("updatedAtMillis", System.currentTimeMillis())
            )
        }
    }
}
