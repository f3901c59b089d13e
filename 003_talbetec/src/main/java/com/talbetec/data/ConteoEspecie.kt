/*
 * Holds one species' tallies across 146 diameter classes, plus an optional equation id, equation
 * snapshot and volume source, and converts them to and from org.json objects. toJson writes the
 * optional fields only when they are non-null. fromJson reads missing or blank optional strings
 * back as null, so a round trip keeps them absent.
 */
package com.talbetec.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.min

/**
 * Cruce especie × clase diamétrica: un conteo por cada una de las 146 clases.
 */
data class ConteoEspecie(
    val id: String = UUID.randomUUID().toString(),
    val especie: String = "POO",
    val conteos: MutableList<Int> = MutableList(146) { 0 },
    val equationId: String? = null,
    val equationSnapshot: EquationSnapshot? = null,
    val volumeSource: String? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("especie", especie)
        put("conteos", JSONArray().apply { conteos.forEach { put(it) } })
        equationId?.let { put("equationId", it) }
        equationSnapshot?.let { put("equationSnapshot", it.toJson()) }
        volumeSource?.let { put("volumeSource", it) }
    }

    companion object {
        fun fromJson(o: JSONObject): ConteoEspecie {
            val arr = o.optJSONArray("conteos") ?: JSONArray()
            // The list always has 146 slots whatever the input holds: a missing array gives all
            // zeros, entries past index 145 are dropped, and non-numeric or negative values become
            // 0, so [3, -2] yields 3, 0 and then 144 zeros.
            val lista = MutableList(146) { 0 }
            for (i in 0 until min(arr.length(), 146)) {
                lista[i] = arr.optInt(i, 0).coerceAtLeast(0)
            }
            return ConteoEspecie(
                id           = o.optString("id", UUID.randomUUID().toString()),
                especie      = o.optString("especie", "POO"),
                conteos      = lista,
                equationId = o.optString("equationId").ifBlank { null },
                equationSnapshot = o.optJSONObject("equationSnapshot")?.let(EquationSnapshot::fromJson),
                volumeSource = o.optString("volumeSource").ifBlank { null }
            )
        }
    }
}
