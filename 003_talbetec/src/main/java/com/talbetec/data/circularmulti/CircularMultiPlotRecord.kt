/*
 * Holds one circular plot of a multi-plot inventory and converts it to and from org.json objects.
 * Writing stores the assessment state twice, as its enum name and lowercased under fieldStatus.
 * Reading ignores both and always rebuilds the record as COMPLETED.
 */
package com.talbetec.data.circularmulti

import com.talbetec.data.squareplot.SquarePlotAssessmentState
import com.talbetec.data.squareplot.nullableDouble
import com.talbetec.data.squareplot.putNullable
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

data class CircularMultiPlotRecord(
    val id: String = UUID.randomUUID().toString(),
    val number: Int,
    val areaM2: Double? = null,
    val stratum: String = "",
    val center: CircularPlotCenter? = null,
    val notes: String = "",
    val assessmentState: SquarePlotAssessmentState = SquarePlotAssessmentState.COMPLETED
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("number", number)
        putNullable("areaM2", areaM2)
        put("stratum", stratum)
        putNullable("center", center?.toJson())
        put("notes", notes)
        put("assessmentState", assessmentState.name)
        // Locale.ROOT keeps the lowercase text the same on every device locale.
        put("fieldStatus", assessmentState.name.lowercase(Locale.ROOT))
    }

    companion object {
        fun fromJson(json: JSONObject): CircularMultiPlotRecord {
            // optString yields an empty string when id is absent, so a record without an id gets a
            // new random UUID on each load.
            val recordId = json.optString("id").ifBlank { UUID.randomUUID().toString() }
            // getInt throws when number is missing, so the whole record fails to load.
            val recordNumber = json.getInt("number")
            val recordArea = json.nullableDouble("areaM2")
            val recordStratum = json.optString("stratum")
            // Only a JSON object under center is parsed; an absent or non-object value leaves
            // center null.
            val recordCenter = json.optJSONObject("center")?.let(CircularPlotCenter::fromJson)
            val recordNotes = json.optString("notes")
            return CircularMultiPlotRecord(
                id = recordId,
                number = recordNumber,
                areaM2 = recordArea,
                stratum = recordStratum,
                center = recordCenter,
                notes = recordNotes,
                assessmentState = SquarePlotAssessmentState.COMPLETED
            )
        }
    }
}
