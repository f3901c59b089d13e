/*
 * Holds one measured tree of a square plot and converts it to and from a JSON object. toJson and
 * fromJson use the same key names. Optional fields are written through putNullable and read back
 * through the nullable readers. speciesKey derives a normalized species label from the code or the
 * name.
 */
package com.talbetec.data.squareplot

import com.talbetec.data.EquationSnapshot
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

data class SquareTreeRecord(
    val id: String = UUID.randomUUID().toString(),
    val plotId: String,
    val subplotId: String? = null,
    val speciesCode: String,
    val speciesName: String = "",
    val dbhCm: Double,
    val heightM: Double? = null,
    val ageYears: Double? = null,
    val status: String = "",
    val notes: String = "",
    val volumeOverrideM3: Double? = null,
    val equationId: String? = null,
    val equationSnapshot: EquationSnapshot? = null,
    val volumeSource: String? = null
) {
    /**
     * Trims and uppercases with Locale.ROOT so the result does not depend on the device locale,
     * and falls back to the name when the code is blank: code " ab " gives "AB", code "" with name
     * "Pinus" gives "PINUS", and both blank gives "".
     */
    val speciesKey: String
        get() = speciesCode.trim().uppercase(Locale.ROOT)
            .ifBlank { speciesName.trim().uppercase(Locale.ROOT) }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("plotId", plotId)
        putNullable("subplotId", subplotId)
        put("speciesCode", speciesCode)
        put("speciesName", speciesName)
        put("dbhCm", dbhCm)
        putNullable("heightM", heightM)
        putNullable("ageYears", ageYears)
        put("status", status)
        put("notes", notes)
        putNullable("volumeOverrideM3", volumeOverrideM3)
        putNullable("equationId", equationId)
        putNullable("equationSnapshot", equationSnapshot?.toJson())
        putNullable("volumeSource", volumeSource)
    }

    companion object {
        /**
         * A missing or blank id gets a fresh random UUID, so parsing the same JSON twice yields
         * different ids. getString and getDouble throw JSONException when plotId or dbhCm is
         * absent. optString fills missing text fields with "".
         */
        fun fromJson(json: JSONObject): SquareTreeRecord = SquareTreeRecord(
            id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
            plotId = json.getString("plotId"),
            subplotId = json.nullableString("subplotId"),
            speciesCode = json.optString("speciesCode"),
            speciesName = json.optString("speciesName"),
            dbhCm = json.getDouble("dbhCm"),
            heightM = json.nullableDouble("heightM"),
            ageYears = json.nullableDouble("ageYears"),
            status = json.optString("status"),
            notes = json.optString("notes"),
            volumeOverrideM3 = json.nullableDouble("volumeOverrideM3"),
            equationId = json.nullableString("equationId"),
            equationSnapshot = json.optJSONObject("equationSnapshot")?.let(EquationSnapshot::fromJson),
            volumeSource = json.nullableString("volumeSource")
        )
    }
}
