/*
 * Holds one multispecies inventory laid out on circular plots, and turns it either into the
 * square-plot inventory that the shared engine reads or into a tagged JSON document. `toJson`
 * writes a format tag and `schemaVersion`, and `fromJson` checks both before reading any other
 * field. `fromJson` fills defaults for absent optional fields, so its output always fits the
 * constructor. Every plot takes its area from the single circular geometry; no plot stores its own
 * size.
 */
package com.talbetec.data.circularmulti

import com.talbetec.data.squareplot.SquareFrequencyUnit
import com.talbetec.data.squareplot.SquareInventoryMetadata
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquarePlotAssessmentState
import com.talbetec.data.squareplot.SquarePlotGeometry
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord
import com.talbetec.data.squareplot.SquareTreeRecord
import com.talbetec.data.squareplot.objects

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * `updatedAtMillis` defaults to `createdAtMillis`, so a new inventory starts with equal
 * timestamps. Diameter classes default to 10 cm width from origin 0, giving bands such as 0–10 and
 * 10–20.
 */
data class CircularMultiPlotInventory(
    val schemaVersion: Int = 1,
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    val objective: SquareInventoryObjective = SquareInventoryObjective.DIVERSITY_AND_STRUCTURE,
    val geometry: CircularPlotGeometry,
    val diameterClassWidthCm: Double = 10.0,
    val diameterClassOriginCm: Double = 0.0,
    val metadata: SquareInventoryMetadata = SquareInventoryMetadata(),
    val stratumAreasHa: Map<String, Double> = emptyMap(),
    val plots: List<CircularMultiPlotRecord> = emptyList(),
    val trees: List<SquareTreeRecord> = emptyList(),
    val createdAtMillis: Long = System.currentTimeMillis(),
    val updatedAtMillis: Long = createdAtMillis,
) {
    /**
     * Vista puente hacia el motor multiespecie: conserva centros y estratos
     * de las parcelas, con el área de la geometría circular.
     */
    fun toSharedEngineInventory(): SquarePlotInventory {
        // The shared inventory's id is this id with the "circular-multi:" prefix, so id "abc"
        // becomes "circular-multi:abc". Plot and tree ids are passed through unchanged.
        val rowId = "circular-multi:$id"
        // Frequency is counted per plot. Each plot gets the circle's `areaM2`. A center becomes
        // "lat,lon" text, or an empty string when the plot has none. Trees have `subplotId`
        // cleared, so they attach to plots only.
        return SquarePlotInventory(
            id = rowId,
            projectId = projectId,
            objective = objective,
            geometry = SquarePlotGeometry.fromArea(geometry.areaM2),
            frequencyUnit = SquareFrequencyUnit.PLOT,
            diameterClassWidthCm = diameterClassWidthCm,
            diameterClassOriginCm = diameterClassOriginCm,
            metadata = metadata,
            stratumAreasHa = stratumAreasHa,
            plots = plots.map { plot ->
                SquarePlotRecord(
                    id = plot.id,
                    number = plot.number,
                    areaM2 = geometry.areaM2,
                    stratum = plot.stratum,
                    coordinate = plot.center?.let { "${it.latitude},${it.longitude}" }.orEmpty(),
                    notes = plot.notes,
                    assessmentState = plot.assessmentState,
                )
            },
            trees = trees.map { it.copy(subplotId = null) },
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
        )
    }

    /**
     * Fields are written in a form `fromJson` accepts, including the objective enum name and
     * nested `toJson` output for geometry, metadata, plots and trees.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("schemaVersion", schemaVersion)
        .put("format", "BELLENO_CIRCULAR_MULTISPECIES")
        .put("id", id)
        .put("projectId", projectId)
        .put("objective", objective.name)
        .put("geometry", geometry.toJson())
        .put("diameterClassWidthCm", diameterClassWidthCm)
        .put("diameterClassOriginCm", diameterClassOriginCm)
        .put("metadata", metadata.toJson())
        .apply {
            // An empty strata map writes no key at all; `fromJson` reads a missing key back as an
            // empty map.
            if (stratumAreasHa.isNotEmpty()) {
                put("stratumAreasHa", JSONObject().apply { stratumAreasHa.forEach { (name, ha) -> put(name, ha) } })
            }
        }
        .put("plots", JSONArray().apply { plots.forEach { put(it.toJson()) } })
        .put("trees", JSONArray().apply { trees.forEach { put(it.toJson()) } })
        .put("createdAtMillis", createdAtMillis)
        .put("updatedAtMillis", updatedAtMillis)

    companion object {
        fun fromJson(json: JSONObject): CircularMultiPlotInventory {
            // Any document without this exact format tag fails with `IllegalArgumentException`
            // before other fields are read.
            require(json.optString("format") == "BELLENO_CIRCULAR_MULTISPECIES") {
                "El documento no es un inventario circular multiespecie de BelleNo."
            }
            // `getInt` throws if `schemaVersion` is missing, and only version 1 is accepted.
            val version = json.getInt("schemaVersion")
            require(version == 1) { "Version circular multiespecie no compatible: $version" }
            // The trimmed text is matched against enum names ignoring case, so
            // "diversity_and_structure " still matches. A blank or unknown value falls back to
            // `DIVERSITY_AND_STRUCTURE`.
            val objectiveText = json.optString("objective").trim()
            // `projectId` and `geometry` are required and throw when absent. A blank id gets a
            // fresh UUID. Missing timestamps take the current time, read separately for each
            // field.
            return CircularMultiPlotInventory(
                schemaVersion = version,
                id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
                projectId = json.getString("projectId"),
                objective = SquareInventoryObjective.entries.firstOrNull {
                    it.name.equals(objectiveText, ignoreCase = true)
                } ?: SquareInventoryObjective.DIVERSITY_AND_STRUCTURE,
                geometry = CircularPlotGeometry.fromJson(json.getJSONObject("geometry")),
                diameterClassWidthCm = json.optDouble("diameterClassWidthCm", 10.0),
                diameterClassOriginCm = json.optDouble("diameterClassOriginCm", 0.0),
                metadata = json.optJSONObject("metadata")
                    ?.let { SquareInventoryMetadata.fromJson(it) }
                    ?: SquareInventoryMetadata(),
                stratumAreasHa = json.optJSONObject("stratumAreasHa")?.let { objectNode ->
                    buildMap {
                        // Only strictly positive areas are kept, so {"A":2.5,"B":0,"C":-1} loads
                        // as {"A":2.5}.
                        objectNode.keys().forEach { key -> objectNode.optDouble(key, 0.0).takeIf { it > 0.0 }?.let { put(key, it) } }
                    }
                }.orEmpty(),
                plots = json.optJSONArray("plots").objects(CircularMultiPlotRecord::fromJson).map {
                    // Toda parcela cargada se marca como completada.
                    it.copy(assessmentState = SquarePlotAssessmentState.COMPLETED)
                },
                trees = json.optJSONArray("trees").objects(SquareTreeRecord::fromJson),
                createdAtMillis = json.optLong("createdAtMillis", System.currentTimeMillis()),
                updatedAtMillis = json.optLong("updatedAtMillis", System.currentTimeMillis()),
            )
        }
    }
}
