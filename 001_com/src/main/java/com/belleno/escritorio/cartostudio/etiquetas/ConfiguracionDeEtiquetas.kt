package com.belleno.escritorio.cartostudio.etiquetas

import com.talbetec.data.LabelSource
import org.json.JSONObject

/**
 * Configuración de las etiquetas de una capa: una [expresion] (el valor a
 * mostrar), un [estilo] (tipografía, colores) y cómo se colocan, para que no
 * se solapen ni invadan los símbolos.
 */
data class ConfiguracionDeEtiquetas(
    val activa: Boolean = false,
    val expresion: String = "\$nombre",
    val estilo: EstiloDeEtiqueta = EstiloDeEtiqueta(),
    /**
     * Cómo se presenta (clave de [PresetDeEtiqueta]). No toca [expresion].
     */
    val preset: String = PresetDeEtiqueta.CON_BORDE.clave,
    val posicion: PosicionDeEtiqueta = PosicionDeEtiqueta.AUTOMATICA,
    /**
     * No pintar una etiqueta sobre otra.
     */
    val evitarSuperposicion: Boolean = true,
    /**
     * Respetar los símbolos que ya están puestos.
     */
    val evitarSimbolos: Boolean = true,
    /**
     * Milímetros entre repeticiones de la etiqueta.
     */
    val repetirCadaMm: Double = 0.0,
    /**
     * No poner el texto del revés.
     */
    val orientacionLegible: Boolean = true,
    val prioridad: Int = 5,
    /**
     * No pintar una etiqueta si no cabe entera.
     */
    val soloSiCabe: Boolean = false,
) {
    /**
     * Keys here must match the ones deJson reads. The millimetre spacing is stored under
     * "repetirCada", not under the property name, so renaming the key on one side only loses saved
     * values.
     */
    fun aJson(): JSONObject = JSONObject()
        .put("activa", activa)
        .put("expresion", expresion)
        .put("estilo", estilo.aJson())
        .put("preset", preset)
        .put("posicion", posicion.clave)
        .put("evitarSuperposicion", evitarSuperposicion)
        .put("evitarSimbolos", evitarSimbolos)
        .put("repetirCada", repetirCadaMm)
        .put("orientacionLegible", orientacionLegible)
        .put("prioridad", prioridad)
        .put("soloSiCabe", soloSiCabe)

    /**
     * In expresionDelTelefono, several fields become one expression joined by a literal separator.
     * For example, fields a and b give deCampo(a) & " · " & deCampo(b).
     */
    companion object {
        /** Lee la configuración; sin objeto o sin claves, valores por defecto. */
        fun deJson(o: JSONObject?): ConfiguracionDeEtiquetas {
            // A missing object yields exactly the constructor defaults.
            if (o == null) return ConfiguracionDeEtiquetas()
            // These fallbacks repeat the constructor defaults and must be changed together with
            // them. activa and soloSiCabe have no explicit fallback, so optBoolean makes them
            // false.
            return ConfiguracionDeEtiquetas(
                activa = o.optBoolean("activa"),
                expresion = o.optString("expresion", "\$nombre"),
                estilo = EstiloDeEtiqueta.deJson(o.optJSONObject("estilo")),
                preset = o.optString("preset", PresetDeEtiqueta.CON_BORDE.clave),
                posicion = PosicionDeEtiqueta.deClave(o.optString("posicion")),
                evitarSuperposicion = o.optBoolean("evitarSuperposicion", true),
                evitarSimbolos = o.optBoolean("evitarSimbolos", true),
                repetirCadaMm = o.optDouble("repetirCada", 0.0),
                orientacionLegible = o.optBoolean("orientacionLegible", true),
                prioridad = o.optInt("prioridad", 5),
                soloSiCabe = o.optBoolean("soloSiCabe"),
            )
        }

        /**
         * Traduce la fuente de etiqueta codificada del teléfono a una expresión;
         * null si no hay etiqueta.
         */
        fun expresionDelTelefono(codificado: String): String? =
            when (val fuente = LabelSource.decode(codificado)) {
                is LabelSource.Ninguna -> null
                is LabelSource.NombreDeCapa -> "\$capa"
                is LabelSource.NombreDeEntidad -> "\$nombre"
                is LabelSource.Atributo -> Expresion.deCampo(fuente.campo)
                is LabelSource.Campos -> fuente.campos.joinToString(
                    separator = " & \" · \" & ",
                ) { Expresion.deCampo(it) }
                // Texto fijo: literal entre comillas, con barras y comillas escapadas.
                is LabelSource.Personalizada ->
                    "\"" + fuente.texto.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            }
    }
}
