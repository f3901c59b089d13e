/*
 * Describes where a label's text comes from and converts it to and from a single string. encode
 * writes either a fixed key or a prefix followed by a payload, and decode reverses that. Any null,
 * blank or unknown input, or an empty payload, decodes to Ninguna, so decode never throws.
 */
package com.talbetec.data

import org.json.JSONArray

sealed class LabelSource {
    object Ninguna : LabelSource()
    object NombreDeCapa : LabelSource()
    object NombreDeEntidad : LabelSource()
    data class Atributo(val campo: String) : LabelSource()
    /** Texto fijo escrito por el usuario. */
    data class Personalizada(val texto: String) : LabelSource()
    /** Varios atributos combinados, p. ej. ["name", "id"]. */
    data class Campos(val campos: List<String>) : LabelSource()

    fun encode(): String = when (this) {
        is Ninguna          -> ""
        is NombreDeCapa     -> CLAVE_NOMBRE_CAPA
        is NombreDeEntidad  -> CLAVE_NOMBRE_ENTIDAD
        is Atributo         -> "$PREFIJO_ATRIBUTO$campo"
        is Personalizada    -> "$PREFIJO_TEXTO$texto"
        is Campos           -> if (campos.isEmpty()) "" else PREFIJO_CAMPOS + JSONArray(campos)
    }

    companion object {
        const val CLAVE_NOMBRE_CAPA     = "@capa"
        const val CLAVE_NOMBRE_ENTIDAD  = "@entidad"
        const val PREFIJO_ATRIBUTO      = "@campo:"
        const val PREFIJO_TEXTO         = "@texto:"
        const val PREFIJO_CAMPOS        = "@campos:"

        /** Atajo desde una lista de campos. */
        fun deCampos(campos: List<String>): LabelSource = when (campos.size) {
            // The result depends on list size: an empty list gives Ninguna, one field gives
            // Atributo, and two or more give Campos.
            0 -> Ninguna
            1 -> Atributo(campos.first())
            else -> Campos(campos)
        }

        fun decode(raw: String?): LabelSource = when {
            raw.isNullOrBlank()                   -> Ninguna
            raw == CLAVE_NOMBRE_CAPA              -> NombreDeCapa
            raw == CLAVE_NOMBRE_ENTIDAD           -> NombreDeEntidad
            raw.startsWith(PREFIJO_ATRIBUTO)      -> {
                val campo = raw.removePrefix(PREFIJO_ATRIBUTO)
                if (campo.isNotBlank()) Atributo(campo) else Ninguna
            }
            raw.startsWith(PREFIJO_TEXTO)         -> {
                // Custom text is trimmed on decode, so "@texto:  hola " decodes to
                // Personalizada("hola").
                val texto = raw.removePrefix(PREFIJO_TEXTO).trim()
                if (texto.isNotBlank()) Personalizada(texto) else Ninguna
            }
            // Malformed JSON after the prefix decodes to Ninguna rather than throwing.
            raw.startsWith(PREFIJO_CAMPOS)        -> runCatching {
                val arr = JSONArray(raw.removePrefix(PREFIJO_CAMPOS))
                // Entries are trimmed, blanks are dropped and duplicates are removed before
                // deCampos runs, so ["id"," id",""] decodes to Atributo("id").
                deCampos((0 until arr.length()).map { i -> arr.optString(i).trim() }
                    .filter { it.isNotBlank() }.distinct())
            }.getOrDefault(Ninguna)
            else -> Ninguna
        }
    }
}
