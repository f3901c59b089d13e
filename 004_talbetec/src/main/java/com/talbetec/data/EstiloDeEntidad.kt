package com.talbetec.data

import org.json.JSONObject

/**
 * Estilo puntual de una entidad, por encima del estilo por categoría.
 *
 * El estilo **vive en el propio `attributesJson`**, bajo claves con prefijo
 * `"_"`.
 *
 * Cada campo tiene un centinela de **«por defecto»** (`null`): así se distingue
 * «sin estilo propio» de un valor guardado, y volver al valor por defecto
 * borra la clave entera del JSON.
 */
data class EstiloDeEntidad(
    /** Solo vale para entidades con vértices (líneas y polígonos). */
    val tipoDeLinea: TipoDeLinea = TipoDeLinea.CONTINUA,
    /** Color del borde / la línea (`#RRGGBB` o `#AARRGGBB`), o `null`. */
    val colorBorde: String? = null,
    /** Grosor del trazo en px, o `null` (el valor por defecto es 6). */
    val grosorBorde: Float? = null,
    /** Lado del símbolo en dp, o `null` (el valor por defecto es 38). */
    val tamanoIconoDp: Int? = null
) {
    fun escribirEn(attributesJson: String?): String {
        // Null or unparseable input starts from an empty object, so the result then holds only the
        // style keys.
        val json = runCatching { JSONObject(attributesJson ?: "{}") }.getOrElse { JSONObject() }

        if (tipoDeLinea == TipoDeLinea.CONTINUA) json.remove(CLAVE_LINEA)
        else json.put(CLAVE_LINEA, tipoDeLinea.clave)

        if (colorBorde == null) json.remove(CLAVE_BORDE) else json.put(CLAVE_BORDE, colorBorde)

        // A value equal to the default is stored as absence, so reading it back gives null rather
        // than 6.
        if (grosorBorde == null || grosorBorde == GROSOR_BORDE_POR_DEFECTO) {
            json.remove(CLAVE_GROSOR_BORDE)
        } else {
            json.put(CLAVE_GROSOR_BORDE, grosorBorde)
        }
        if (tamanoIconoDp == null || tamanoIconoDp == TAMANO_ICONO_POR_DEFECTO) {
            json.remove(CLAVE_TAMANO)
        } else {
            json.put(CLAVE_TAMANO, tamanoIconoDp)
        }
        return json.toString()
    }

    companion object {
        const val CLAVE_LINEA = "_linea"
        const val CLAVE_BORDE = "_borde"
        const val CLAVE_GROSOR_BORDE = "_grosor_borde"
        const val CLAVE_TAMANO = "_tamano"

        const val GROSOR_BORDE_POR_DEFECTO = 6f
        const val TAMANO_ICONO_POR_DEFECTO = 38
        const val TAMANO_ICONO_MINIMO = 20
        const val TAMANO_ICONO_MAXIMO = 64

        private val COLOR = Regex("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$")

        fun leer(attributesJson: String?): EstiloDeEntidad {
            // Unparseable JSON yields the all-default style instead of failing.
            val json = runCatching { JSONObject(attributesJson ?: "{}") }.getOrNull()
                ?: return EstiloDeEntidad()

            val linea = TipoDeLinea.deClave(json.optString(CLAVE_LINEA, ""))

            // Solo se valida la forma del color; lo que no encaja se descarta.
            val colorBorde = json.optString(CLAVE_BORDE, "").trim()
                .takeIf { COLOR.matches(it) }

            // A missing key reads as NaN and is dropped; positive values are clamped, e.g. 0.5
            // becomes 1 and 45 becomes 30.
            val grosor = json.optDouble(CLAVE_GROSOR_BORDE, Double.NaN).toFloat()
                .takeIf { !it.isNaN() && !it.isInfinite() && it > 0f }
                ?.coerceIn(1f, 30f)

            // A missing or non-numeric value reads as 0 and is dropped; e.g. 10 becomes 20 and 100
            // becomes 64.
            val tamano = json.optInt(CLAVE_TAMANO, 0)
                .takeIf { it > 0 }
                ?.coerceIn(TAMANO_ICONO_MINIMO, TAMANO_ICONO_MAXIMO)

            return EstiloDeEntidad(linea, colorBorde, grosor, tamano)
        }
    }
}
