package com.talbetec.data

import org.json.JSONObject

/**
 * Apariencia del texto de los puntos: tamaño, colores, fondo, negrita y
 * cuántos caracteres se muestran.
 *
 * Los colores se guardan en HEX (#RRGGBB o #AARRGGBB).
 */
data class LabelStyle(
    val tamanoSp: Float = TAMANO_POR_DEFECTO,
    val colorTexto: String = "#FFFFFF",
    /** #AARRGGBB — el alfa del fondo va incluido. */
    val colorFondo: String = "#D9102A18",
    val fondo: LabelBackground = LabelBackground.CARTEL,
    val negrita: Boolean = true,
    val maxCaracteres: Int = 22,
) {
    /**
     * Keys must match those read in decode; renaming one here makes saved styles fall back to that
     * field's default.
     */
    fun encode(): String = JSONObject()
        .put("tam", tamanoSp)
        .put("txt", colorTexto)
        .put("bg", colorFondo)
        .put("modo", fondo.name)
        .put("neg", negrita)
        .put("max", maxCaracteres)
        .toString()

    companion object {
        const val TAMANO_POR_DEFECTO = 11f
        const val TAMANO_MINIMO = 8f
        const val TAMANO_MAXIMO = 26f
        const val MAX_CARACTERES_MINIMO = 4
        const val MAX_CARACTERES_MAXIMO = 60

        /** Paleta de colores de texto (nombre, HEX). */
        val COLORES_TEXTO = listOf(
            "Blanco" to "#FFFFFF", "Negro" to "#101010",
            "Amarillo" to "#F4C24B", "Verde" to "#8FE388",
            "Naranja" to "#F28C28", "Rojo" to "#E5564E",
            "Cian" to "#6FD8E8",
        )

        // Only 6 or 8 hex digits after '#' pass; a short form like #FFF falls back to the default.
        private val COLOR_VALIDO = Regex("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$")

        // Null, blank or invalid values, including the empty string optString gives for a missing
        // key, yield porDefecto.
        private fun String?.colorOr(porDefecto: String): String =
            this?.trim()?.takeIf { it.matches(COLOR_VALIDO) } ?: porDefecto

        /**
         * Decodificación blindada: cualquier valor raro vuelve al defecto
         * correspondiente y los números se acotan a sus rangos.
         */
        fun decode(raw: String?): LabelStyle {
            if (raw.isNullOrBlank()) return LabelStyle()
            // Malformed JSON yields the full default style instead of throwing.
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: return LabelStyle()
            val d = LabelStyle()
            // Numbers are clamped: tam 40 becomes 26 and max 100 becomes 60. A non-finite size
            // reverts to 11 before clamping.
            return LabelStyle(
                tamanoSp = o.optDouble("tam", d.tamanoSp.toDouble()).toFloat()
                    .let { if (it.isFinite()) it else d.tamanoSp }
                    .coerceIn(TAMANO_MINIMO, TAMANO_MAXIMO),
                colorTexto = o.optString("txt").colorOr(d.colorTexto),
                colorFondo = o.optString("bg").colorOr(d.colorFondo),
                fondo = runCatching { LabelBackground.valueOf(o.optString("modo", d.fondo.name)) }
                    .getOrDefault(d.fondo),
                negrita = o.optBoolean("neg", d.negrita),
                maxCaracteres = o.optInt("max", d.maxCaracteres)
                    .coerceIn(MAX_CARACTERES_MINIMO, MAX_CARACTERES_MAXIMO),
            )
        }
    }
}
