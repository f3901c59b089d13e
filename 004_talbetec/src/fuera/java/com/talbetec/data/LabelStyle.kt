package com.talbetec.data

import org.json.JSONObject

/**
 * La forma del texto sobre el mapa: tamano, colores, fondo, grosor, longitud, ubicacion y fuente.
 *
 * Se guarda como JSON con [encode] y se recupera con [decode].
 */
data class LabelStyle(
    /** Tamano de letra en sp. Acotado por [TAMANO_MINIMO]/[TAMANO_MAXIMO] al leerlo. */
    val tamanoSp: Float = TAMANO_POR_DEFECTO,
    /** `#RRGGBB` o `#AARRGGBB`. Se valida al leer. */
    val colorTexto: String = "#FFFFFF",
    /** `#RRGGBB` o `#AARRGGBB`. Se valida al leer. */
    val colorFondo: String = "#D9102A18",
    /** Forma del fondo detras del texto. */
    val fondo: LabelBackground = LabelBackground.CARTEL,
    /** Texto en negrita. */
    val negrita: Boolean = true,
    /** Numero maximo de caracteres del texto. Acotado por [MAX_CARACTERES_MINIMO]/[MAX_CARACTERES_MAXIMO] al leerlo. */
    val maxCaracteres: Int = 22,
    /** Donde se coloca la etiqueta respecto al elemento. */
    val ubicacion: UbicacionDeEtiqueta = UbicacionDeEtiqueta.JUNTO_AL_ELEMENTO,
    /** Tipo de letra. */
    val fuente: FuenteDeEtiqueta = FuenteDeEtiqueta.ROBOTO,
) {
    /**
     * Keys are short and must match the ones decode reads. Enums are stored by name, so renaming a
     * constant makes stored styles fall back to the default for that field.
     */
    fun encode(): String =
        JSONObject()
            .put("tam", tamanoSp)
            .put("txt", colorTexto)
            .put("bg", colorFondo)
            .put("modo", fondo.name)
            .put("neg", negrita)
            .put("max", maxCaracteres)
            .put("pos", ubicacion.name)
            .put("font", fuente.name)
            .toString()

    companion object {
        /** Tamano de letra por defecto. */
        const val TAMANO_POR_DEFECTO = 11f
        // These bounds are applied only in decode. The constructor accepts any value.
        const val TAMANO_MINIMO = 8f
        const val TAMANO_MAXIMO = 26f
        // For example, a stored max of 100 is read back as 60.
        const val MAX_CARACTERES_MINIMO = 4
        const val MAX_CARACTERES_MAXIMO = 60

        /** Colores de texto ofrecidos: nombre y valor. */
        val COLORES_TEXTO: List<Pair<String, String>> = listOf(
            "Blanco" to "#FFFFFF",
            "Negro" to "#101010",
            "Amarillo" to "#F4C24B",
            "Verde" to "#8FE388",
            "Naranja" to "#F28C28",
            "Rojo" to "#E5564E",
            "Cian" to "#6FD8E8",
        )

        // Accepts only 6 or 8 hex digits after '#'. Shorthand like "#FFF" is rejected.
        private val COLOR_VALIDO = Regex("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$")

        // A missing key gives optString's empty string. That fails the pattern and yields the
        // default.
        private fun colorOr(raw: String?, porDefecto: String): String =
            if (raw != null && COLOR_VALIDO.matches(raw.trim())) raw.trim() else porDefecto

        /** Tolerante: un JSON manchado o un valor desconocido degrada al defecto. */
        fun decode(raw: String?): LabelStyle {
            // Null or blank input returns an all-default style without parsing.
            if (raw.isNullOrBlank()) return LabelStyle()
            // Malformed JSON returns defaults instead of throwing.
            val json = runCatching { JSONObject(raw) }.getOrNull() ?: return LabelStyle()
            val porDefecto = LabelStyle()
            // Each field falls back on its own, so one bad value does not discard the rest. NaN is
            // replaced before coerceIn because coerceIn would pass NaN through unchanged.
            return LabelStyle(
                tamanoSp = json.optDouble("tam", porDefecto.tamanoSp.toDouble()).toFloat()
                    .let { if (it.isNaN() || it.isInfinite()) porDefecto.tamanoSp else it }
                    .coerceIn(TAMANO_MINIMO, TAMANO_MAXIMO),
                colorTexto = colorOr(json.optString("txt"), porDefecto.colorTexto),
                colorFondo = colorOr(json.optString("bg"), porDefecto.colorFondo),
                fondo = runCatching { LabelBackground.valueOf(json.optString("modo", porDefecto.fondo.name)) }
                    .getOrDefault(porDefecto.fondo),
                negrita = json.optBoolean("neg", porDefecto.negrita),
                maxCaracteres = json.optInt("max", porDefecto.maxCaracteres)
                    .coerceIn(MAX_CARACTERES_MINIMO, MAX_CARACTERES_MAXIMO),
                ubicacion = runCatching { UbicacionDeEtiqueta.valueOf(json.optString("pos", porDefecto.ubicacion.name)) }
                    .getOrDefault(porDefecto.ubicacion),
                fuente = runCatching { FuenteDeEtiqueta.valueOf(json.optString("font", porDefecto.fuente.name)) }
                    .getOrDefault(porDefecto.fuente),
            )
        }
    }
}
