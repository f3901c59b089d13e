package com.talbetec.data

import org.json.JSONArray
import org.json.JSONObject

/** Nombres y orden de las capas + visibilidad y apodos de sus columnas. */
data class EsquemaDeCapa(
    val campos: List<CampoDeCapa> = emptyList(),
) {
    fun campo(nombre: String): CampoDeCapa? = campos.firstOrNull { it.nombre == nombre }

    /** JSON del esquema. */
    fun encode(): String {
        val arr = JSONArray()
        for (c in campos) {
            val item = JSONObject()
                .put("n", c.nombre)
                .put("t", c.tipo.clave)
                .put("v", c.visible)
                .put("a", c.alias)
                .put("o", JSONArray(c.opciones))
            // Blank descriptions are not written, and decode reads a missing "d" as empty, so the
            // round trip is unchanged.
            if (c.descripcion.isNotBlank()) item.put("d", c.descripcion)
            arr.put(item)
        }
        return JSONObject().put("campos", arr).toString()
    }

    companion object {
        /** Atributos de dibujo; en capas de dibujo no cuentan como columnas
         *  del esquema. */
        val CLAVES_DE_DIBUJO = setOf("icono", "grosor")

        /** Los tipos de entidad de DIBUJO. Si todas las entidades de una capa
         *  son de estos tipos, [CLAVES_DE_DIBUJO] no entran al esquema. */
        val TIPOS_DIBUJADOS = setOf("punto", "linea", "poligono", "track", "ruta", "buffer")

        private val SI_NO = setOf("sí", "si", "no", "true", "false", "yes")

        /** Campos que se proponen solos al definir una capa nueva. */
        val SUGERIDOS = listOf(
            CampoDeCapa(nombre = "ID", tipo = TipoDeCampo.ENTERO),
            CampoDeCapa(nombre = "Tipo", tipo = TipoDeCampo.TEXTO),
            CampoDeCapa(nombre = "Estado", tipo = TipoDeCampo.LISTA, opciones = listOf("Bueno", "Regular", "Malo")),
            CampoDeCapa(nombre = "Fecha", tipo = TipoDeCampo.FECHA),
            CampoDeCapa(nombre = "Observación", tipo = TipoDeCampo.TEXTO),
        )

        private val ENTERO = Regex("""^[+-]?\d+$""")

        /**
         * Accepts point or comma and an optional exponent, so "1,5", "1.", ",5" and "2e3" all
         * count as decimal.
         */
        private val DECIMAL = Regex("""^[+-]?(\d+([.,]\d*)?|[.,]\d+)([eE][+-]?\d+)?$""")

        private val FECHA_ISO = Regex("""^\d{4}-\d{2}-\d{2}$""")

        private val FECHA_LOCAL = Regex("""^\d{1,2}/\d{1,2}/\d{4}$""")

        /** Parsea el JSON del esquema; cualquier cosa que no lea se trata como
         *  "sin esquema". Campos sin nombre se descartan y los repetidos se
         *  quedan con el primero. */
        fun decode(raw: String?): EsquemaDeCapa {
            if (raw.isNullOrBlank()) return EsquemaDeCapa()
            // Malformed JSON or a missing "campos" array gives an empty schema instead of failing.
            val arr = runCatching { JSONObject(raw).optJSONArray("campos") }.getOrNull()
                ?: return EsquemaDeCapa()
            val campos = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val nombre = o.optString("n").trim().ifBlank { return@mapNotNull null }
                CampoDeCapa(
                    nombre = nombre,
                    tipo = TipoDeCampo.deClave(o.optString("t")),
                    visible = o.optBoolean("v", true),
                    alias = o.optString("a").trim(),
                    opciones = o.optJSONArray("o")?.let { a ->
                        (0 until a.length()).map { j -> a.optString(j) }
                    }.orEmpty()
                        .map(String::trim)
                        .filter(String::isNotBlank)
                        .distinct(),
                    descripcion = o.optString("d").trim(),
                )
            }.distinctBy { it.nombre }
            return EsquemaDeCapa(campos)
        }

        /**
         * El esquema VIGENTE de una capa: lo guardado, en su orden, más los
         * atributos que las entidades traigan y el esquema aún no conozca,
         * con un tipo inferido de sus valores por [inferirTipo].
         */
        fun vigente(guardado: EsquemaDeCapa?, entidades: List<GeoFeature>): EsquemaDeCapa {
            // all() is true on an empty list, so the isNotEmpty check keeps drawing keys as
            // columns when a layer has no entities.
            val dibujadas = entidades.isNotEmpty() && entidades.all { it.tipo in TIPOS_DIBUJADOS }
            val enFeatures = labelFieldsOf(entidades)
                .filterNot { dibujadas && it in CLAVES_DE_DIBUJO }
            val yaVistos = (guardado?.campos ?: emptyList()).map { it.nombre }.toSet()
            val adelantados = enFeatures
                .filterNot { it in yaVistos }
                .map { nombre ->
                    val valores = entidades.mapNotNull { f ->
                        runCatching { JSONObject(f.attributesJson).opt(nombre) }
                            .getOrNull()
                            ?.toString()
                            ?.trim()
                            ?.takeIf { it.isNotBlank() && it != "null" }
                    }
                    CampoDeCapa(nombre = nombre, tipo = inferirTipo(valores))
                }
            // Saved fields stay first and in their order, even if no entity has them. New
            // attributes only append.
            return EsquemaDeCapa((guardado?.campos ?: emptyList()) + adelantados)
        }

        /** Tipo más estrecho que acomoda TODOS los valores (vacíos = texto). */
        fun inferirTipo(valores: List<String>): TipoDeCampo {
            val v = valores.map(String::trim).filter(String::isNotBlank)
            if (v.isEmpty()) return TipoDeCampo.TEXTO
            return when {
                v.all { ENTERO.matches(it) } -> TipoDeCampo.ENTERO
                v.all { DECIMAL.matches(it) } -> TipoDeCampo.DECIMAL
                // Order matters: every integer also matches DECIMAL, so ENTERO goes first. Mixed
                // values take the wider type, e.g. ["3", "4.5"] gives DECIMAL and ["3", "abc"]
                // gives TEXTO.
                v.all { FECHA_ISO.matches(it) || FECHA_LOCAL.matches(it) } -> TipoDeCampo.FECHA
                v.all { it.lowercase() in SI_NO } -> TipoDeCampo.SI_NO
                else -> TipoDeCampo.TEXTO
            }
        }
    }
}
