package com.talbetec.data

import org.json.JSONObject

/**
 * Versión publicada del APK, leída de un `version.json`.
 */
data class VersionPublicada(
    val versionCode: Int,
    val versionName: String,
    val minima: Int
) {
    companion object {
        /**
         * Lee el `version.json`. Tolerante: quita espacios y un BOM delante, y devuelve
         * null si el texto es nulo, no es JSON válido o no tiene `versionCode` positivo.
         * [minima] ausente o negativo cae a 0.
         */
        fun deJson(texto: String?): VersionPublicada? = runCatching {
            val limpio = texto?.trim()?.removePrefix("\uFEFF")?.trim()
            // Null text throws here, and runCatching turns that and malformed JSON into null.
            val o = JSONObject(limpio!!)
            val versionCode = o.optInt("versionCode", 0)
            // This return leaves deJson directly, because runCatching is inline.
            if (versionCode <= 0) return null
            VersionPublicada(
                versionCode = versionCode,
                versionName = o.optString("versionName", ""),
                minima = o.optInt("minima", 0).coerceAtLeast(0)
            )
        }.getOrNull()
    }
}
