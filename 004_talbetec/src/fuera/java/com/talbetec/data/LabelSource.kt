package com.talbetec.data

import org.json.JSONArray

/**
 * Qué muestra la etiqueta de una capa sobre el mapa.
 *
 * Una etiqueta puede mostrar un atributo, combinar VARIOS atributos o incluir
 * el nombre de la capa, el de la entidad o un texto fijo.
 *
 * Persistencia: cadena compacta:
 *  • `@capa`              → nombre de la capa
 *  • `@entidad`           → nombre de la entidad
 *  • `@campo:<campo>`     → un solo atributo
 *  • `@texto:<txt>`        → texto fijo
 *  • `@campos:["a","b"]`  → varios atributos (array JSON)
 *  • cadena vacía         → equivale a Ninguna (no se dibuja etiqueta)
 */
sealed class LabelSource {
    /** No dibujar etiqueta. */
    object Ninguna : LabelSource()
    /** El nombre de la capa (p. ej. "Capa 3"). */
    object NombreDeCapa : LabelSource()
    /** El nombre de la entidad. */
    object NombreDeEntidad : LabelSource()
    /** Un solo atributo. */
    data class Atributo(val campo: String) : LabelSource()
    /** Un texto fijo. */
    data class Personalizada(val texto: String) : LabelSource()
    /** Varios atributos combinados, p. ej. ["name", "id"]. */
    data class Campos(val campos: List<String>) : LabelSource()

    /** Codifica la fuente a su cadena persistida. */
    fun encode(): String = when (this) {
        is Ninguna -> ""
        is NombreDeCapa -> CLAVE_NOMBRE_CAPA
        is NombreDeEntidad -> CLAVE_NOMBRE_ENTIDAD
        is Atributo -> PREFIJO_ATRIBUTO + campo
        is Personalizada -> PREFIJO_TEXTO + texto
        is Campos -> if (campos.isEmpty()) "" else PREFIJO_CAMPOS + JSONArray(campos)
    }

    /**
     * Atributos que usa la etiqueta (vacío si no necesita ninguno).
     */
    val camposUsados: List<String>
        get() = when (this) {
            is Atributo -> listOf(campo)
            is Campos -> campos
            else -> emptyList()
        }

    companion object {
        const val CLAVE_NOMBRE_CAPA = "@capa"
        const val CLAVE_NOMBRE_ENTIDAD = "@entidad"
        const val PREFIJO_ATRIBUTO = "@campo:"
        const val PREFIJO_TEXTO = "@texto:"
        const val PREFIJO_CAMPOS = "@campos:"

        /** Atajo desde una lista de campos. */
        fun deCampos(campos: List<String>): LabelSource = when (campos.size) {
            0 -> Ninguna
            1 -> Atributo(campos.first())
            else -> Campos(campos)
        }

        /** Decodifica una cadena producida por [encode]; lo no reconocido da Ninguna. */
        fun decode(raw: String?): LabelSource {
            // Blank input decodes to Ninguna, matching the "" that encode writes for Ninguna and
            // for an empty Campos.
            if (raw.isNullOrBlank()) return Ninguna
            return when {
                raw == CLAVE_NOMBRE_CAPA -> NombreDeCapa
                raw == CLAVE_NOMBRE_ENTIDAD -> NombreDeEntidad
                raw.startsWith(PREFIJO_ATRIBUTO) ->
                    raw.removePrefix(PREFIJO_ATRIBUTO).takeIf { it.isNotBlank() }
                        ?.let { Atributo(it) } ?: Ninguna
                // Trimmed here, so leading or trailing spaces in a fixed text are lost after an
                // encode/decode round trip.
                raw.startsWith(PREFIJO_TEXTO) ->
                    raw.removePrefix(PREFIJO_TEXTO).trim()
                        .takeIf { it.isNotBlank() }?.let { Personalizada(it) } ?: Ninguna
                // Malformed JSON after the prefix is caught and decodes to Ninguna rather than
                // throwing.
                raw.startsWith(PREFIJO_CAMPOS) -> runCatching {
                    val arr = JSONArray(raw.removePrefix(PREFIJO_CAMPOS))
                    val campos = (0 until arr.length())
                        .map { i -> arr.optString(i).trim() }
                        .filter { it.isNotBlank() }
                        .distinct()
                    // Blank and duplicate fields are dropped first, so `@campos:["a"," a",""]`
                    // becomes Atributo("a") and re-encodes as "@campo:a".
                    deCampos(campos)
                }.getOrDefault(Ninguna)
                else -> Ninguna // formato desconocido: no rotular
            }
        }
    }
}
