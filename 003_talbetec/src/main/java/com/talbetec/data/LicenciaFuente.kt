/*
 * Holds the licence of one reference source and builds it from JSON. It also turns the
 * commercial-use code into a flag and a display label.
 */
package com.talbetec.data

import org.json.JSONObject

/**
 * Licencia de una fuente de referencia concreta.
 *
 * [usoComercial] registra si la fuente permite el uso comercial ("permitido"),
 * lo restringe ("restringido") o no lo informa.
 */
data class LicenciaFuente(
    val codigo: String,
    val usoComercial: String,
    val titular: String = "",
    val verificadaEl: String = "",
    val notas: String = ""
) {
    /**
     * Only the exact lowercase code "permitido" gives true. "restringido", "no_informado" or any
     * other text gives false.
     */
    val comercialPermitido: Boolean get() = usoComercial == "permitido"

    /**
     * For example, codigo "CC BY" with "restringido" gives "CC BY · la publicación restringe el
     * uso comercial". Unknown codes get the "condiciones no informadas" text.
     */
    val etiqueta: String
        get() = when (usoComercial) {
            "permitido" -> "$codigo · uso comercial permitido"
            "restringido" -> "$codigo · la publicación restringe el uso comercial"
            else -> "$codigo · condiciones no informadas"
        }

    companion object {
        val NO_VERIFICADA = LicenciaFuente(
            codigo = "No verificada",
            usoComercial = "no_informado",
            notas = "No se pudo confirmar la licencia en la web de la fuente."
        )

        /**
         * When "license" or "commercialUse" is blank or missing, each falls back to the same value
         * NO_VERIFICADA uses. The other three fields stay empty.
         */
        fun fromJson(o: JSONObject): LicenciaFuente = LicenciaFuente(
            codigo = o.optString("license").ifBlank { "No verificada" },
            usoComercial = o.optString("commercialUse").ifBlank { "no_informado" },
            titular = o.optString("holder"),
            verificadaEl = o.optString("verifiedOn"),
            notas = o.optString("notes")
        )
    }
}
