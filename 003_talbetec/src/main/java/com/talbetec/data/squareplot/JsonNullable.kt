package com.talbetec.data.squareplot

import org.json.JSONArray
import org.json.JSONObject

/** Writes JSONObject.NULL for a null value, so the key is kept and reads back as null. */
fun JSONObject.putNullable(key: String, value: Any?): JSONObject =
    put(key, value ?: JSONObject.NULL)

/** An absent key, a JSON null or a non-numeric value read as null. */
fun JSONObject.nullableDouble(key: String): Double? =
    if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

fun JSONObject.nullableInt(key: String): Int? =
    nullableDouble(key)?.toInt()

/** An absent key or a JSON null read as null; any other value as its text. */
fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key)

/** Each object of the array through [read]; an absent array is empty and non-objects are skipped. */
fun <T> JSONArray?.toList(read: (JSONObject) -> T): List<T> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { i -> optJSONObject(i)?.let(read) }

fun <T> JSONArray?.objects(read: (JSONObject) -> T): List<T> = toList(read)

/** The texts of the array; an absent array is empty. */
fun JSONArray?.toStringList(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** The constant named [name], or [default] when the name is blank or unknown. */
inline fun <reified E : Enum<E>> enumValueOrDefault(name: String, default: E): E =
    enumValues<E>().firstOrNull { it.name == name.trim() } ?: default

/** The trimmed cell at [index], or "" when the row is shorter or the index negative. */
fun List<String>.readFlexibleCell(index: Int): String =
    getOrNull(index)?.trim().orEmpty()
