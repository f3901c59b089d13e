package com.talbetec.data

import org.json.JSONObject

/**
 * Estilo con el que se crean los dibujos (punto, línea y polígono).
 * Se guarda como JSON con [encode] y se recupera con [decode].
 */
data class EstiloDeDibujo(
    /** Punto MARCADOR: clave de [CatalogoDeIconos] + relleno + tamaño. */
    val iconoPunto: String = "pin",
    val colorPunto: String = "#27AE60",
    val tamanoIconoDp: Int = 38,
    val mostrarNombre: Boolean = false,
    val nombrePredeterminado: String = "",

    /** Línea. */
    val colorLinea: String = "#C17F24",
    val grosorLinea: Float = 7f,
    val tipoLinea: TipoDeLinea = TipoDeLinea.CONTINUA,

    /** Polígono: relleno + contorno. */
    val rellenoPoligono: String = "#F28C28",
    val opacidadPoligono: Int = 50,
    /** Null = contorno igual al relleno (un solo color). */
    val bordePoligono: String? = null,
    val grosorBorde: Float = 6f,
    val tipoBorde: TipoDeLinea = TipoDeLinea.CONTINUA
) {
    /**
     * Color que lleva la ENTIDAD que se crea, según su modo de edición.
     * Polígono → relleno con su transparencia (el clásico queda intacto).
     * Track → trazo FIJO rojo.
     */
    fun colorPara(modo: String): String = when (modo) {
        "linea" -> colorLinea
        "punto" -> colorPunto
        "track" -> "#E5564E"
        else -> if (rellenoPoligono.equals("#F28C28", ignoreCase = true) && opacidadPoligono == 50) {
            "#F28C28"
        } else {
            // Only the default fill at opacity 50 skips this, in any letter case, and is returned
            // as plain "#F28C28".
            PaletaDeColores.conOpacidad(rellenoPoligono, opacidadPoligono)
        }
    }

    /** Atributos (JSON) que se escriben al crear la entidad, según su modo. */
    fun atributosPara(modo: String): String = when (modo) {
        "punto" -> EstiloDeEntidad(tamanoIconoDp = tamanoIconoDp)
            .escribirEn(JSONObject().put("icono", iconoPunto).toString())
        "linea" -> EstiloDeEntidad(tipoLinea)
            .escribirEn(JSONObject().put("grosor", grosorLinea).toString())
        "poligono" -> EstiloDeEntidad(
            tipoBorde,
            bordePoligono?.takeIf { !it.equals(rellenoPoligono, ignoreCase = true) },
            grosorBorde
        ).escribirEn("{}")
        else -> "{}"
    }

    /** Texto crudo (JSON) para persistir el estilo. */
    fun encode(): String = JSONObject()
        .put("icono", iconoPunto)
        .put("colorPunto", colorPunto)
        .put("tamano", tamanoIconoDp)
        .put("mostrarNombre", mostrarNombre)
        .put("nombre", nombrePredeterminado)
        .put("colorLinea", colorLinea)
        .put("grosorLinea", grosorLinea)
        .put("tipoLinea", tipoLinea.clave)
        .put("relleno", rellenoPoligono)
        .put("opacidad", opacidadPoligono)
        .put("borde", bordePoligono ?: "")
        .put("grosorBorde", grosorBorde)
        .put("tipoBorde", tipoBorde.clave)
        .toString()

    companion object {
        /** Decodifica tolerando null/vacío/JSON ilegible → valores por defecto. */
        fun decode(raw: String?): EstiloDeDibujo {
            // These defaults serve both as the whole-failure result and as each field's fallback.
            val base = EstiloDeDibujo()
            // Null or empty input, or text that is not a JSON object, makes the constructor throw
            // and returns every default.
            val json = runCatching { JSONObject(raw.orEmpty()) }.getOrNull() ?: return base
            // Each field falls back on its own, so one bad value keeps the rest. Size is clamped
            // to 20..64 (10 becomes 20) and opacity to 0..100.
            return EstiloDeDibujo(
                iconoPunto = CatalogoDeIconos.deClave(json.optString("icono", base.iconoPunto)).clave,
                colorPunto = json.colorOPor("colorPunto", base.colorPunto),
                tamanoIconoDp = json.optInt("tamano", base.tamanoIconoDp).coerceIn(20, 64),
                mostrarNombre = json.optBoolean("mostrarNombre", base.mostrarNombre),
                nombrePredeterminado = json.optString("nombre", "").trim(),
                colorLinea = json.colorOPor("colorLinea", base.colorLinea),
                grosorLinea = json.grosorOPor("grosorLinea", base.grosorLinea),
                tipoLinea = TipoDeLinea.deClave(json.optString("tipoLinea", "")),
                rellenoPoligono = json.colorOPor("relleno", base.rellenoPoligono),
                opacidadPoligono = json.optInt("opacidad", base.opacidadPoligono).coerceIn(0, 100),
                bordePoligono = json.optString("borde", "").trim()
                    .takeIf { it.matches(COLOR) },
                grosorBorde = json.grosorOPor("grosorBorde", base.grosorBorde),
                tipoBorde = TipoDeLinea.deClave(json.optString("tipoBorde", ""))
            )
        }

        // Only #RRGGBB with exactly six hex digits is accepted. "#FFF" and eight-digit alpha forms
        // fail and fall back.
        private val COLOR = Regex("^#[0-9a-fA-F]{6}$")

        // Surrounding spaces are trimmed before matching, and letter case is kept as written.
        private fun JSONObject.colorOPor(key: String, default: String): String =
            optString(key, "").trim().takeIf { it.matches(COLOR) } ?: default

        // A missing key reads as NaN and falls back to the default, as do infinite and
        // non-positive widths. Positive widths are clamped to 1..30, so 0.5 becomes 1 and 45
        // becomes 30.
        private fun JSONObject.grosorOPor(key: String, default: Float): Float =
            optDouble(key, Double.NaN).toFloat()
                .takeUnless { it.isNaN() || it.isInfinite() || it <= 0f }
                ?.coerceIn(1f, 30f)
                ?: default
    }
}
