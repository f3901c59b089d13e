/*
 * Defines the distance units a scale bar can use, each with a key, display name, metres-per-unit
 * factor and symbol, and maps a stored key back to its unit.
 */
package com.belleno.escritorio.cartostudio.composicion

/** Unidades de distancia que entiende la barra de escala. */
enum class UnidadDeBarra(val clave: String, val nombre: String, val metros: Double, val simbolo: String) {
    AUTOMATICA("auto", "Automática (m o km)", 1.0, "m"),
    METROS("m", "Metros", 1.0, "m"),
    KILOMETROS("km", "Kilómetros", 1000.0, "km"),
    PIES("ft", "Pies", 0.3048, "ft"),
    MILLAS("mi", "Millas", 1609.344, "mi");

    companion object {
        /**
         * Matching is exact and case-sensitive; a null or unmatched key such as "KM" returns
         * AUTOMATICA, so this lookup never fails.
         */
        fun deClave(clave: String?): UnidadDeBarra = entries.firstOrNull { it.clave == clave } ?: AUTOMATICA
    }
}
