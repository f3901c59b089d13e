package com.talbetec.data.squareplot

import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * One square plot of an inventory. The area is null when the plot takes the inventory's
 * geometry; the coordinate is free text (a vertex or the centre) and may be blank.
 */
data class SquarePlotRecord(
    val id: String = UUID.randomUUID().toString(),
    val number: Int,
    val areaM2: Double? = null,
    val stratum: String = "",
    val coordinate: String = "",
    val notes: String = "",
    val assessmentState: SquarePlotAssessmentState = SquarePlotAssessmentState.COMPLETED
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("number", number)
        putNullable("areaM2", areaM2)
        put("stratum", stratum)
        put("coordinate", coordinate)
        put("notes", notes)
        put("assessmentState", assessmentState.name)
        // Locale.ROOT keeps this lowercase value the same whatever the device locale.
        put("fieldStatus", assessmentState.name.lowercase(Locale.ROOT))
    }

    companion object {
        /**
         * A missing or blank id gets a fresh random UUID. Only number is required; getInt throws
         * when it is absent or not numeric.
         */
        fun fromJson(json: JSONObject): SquarePlotRecord = SquarePlotRecord(
            id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
            number = json.getInt("number"),
            areaM2 = json.nullableDouble("areaM2"),
            stratum = json.optString("stratum"),
            coordinate = json.optString("coordinate"),
            notes = json.optString("notes"),
            assessmentState = enumValueOrDefault(
                json.optString("assessmentState"), SquarePlotAssessmentState.COMPLETED
            )
        )
    }
}
