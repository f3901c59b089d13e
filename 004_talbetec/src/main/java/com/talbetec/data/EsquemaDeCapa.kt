package com.talbetec.data

import java.time.LocalDate
import java.util.Locale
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

/**
 * Problema con un nombre de campo, o `null` si el nombre vale.
 *
 * [existentes] son los nombres ya usados: se compara sin distinguir mayúsculas y sin tener en
 * cuenta los espacios de los bordes.
 */
fun problemaConNombreDeCampo(
    nombre: String,
    existentes: Collection<String>,
): String? {
    val limpio = nombre.trim()
    return when {
        limpio.isBlank() -> "Escribe un nombre para el campo."
        limpio.startsWith("_") -> "El nombre no puede empezar por guion bajo."
        // Length is measured after trimming, so surrounding spaces don't count toward the 40.
        limpio.length > 40 -> "El nombre es demasiado largo (máximo 40 caracteres)."
        // Existing names are trimmed too, so " Altura" and "ALTURA" both collide with "altura".
        existentes.any { it.trim().equals(limpio, ignoreCase = true) } ->
            "Ya hay un campo con ese nombre."
        else -> null
    }
}

/**
 * Aplica una lista de [CambioDeCampo] sobre el JSON de atributos de una entidad y devuelve el JSON
 * resultante. Un JSON nulo o que no se puede leer se toma como objeto vacío.
 *
 * [idEntidad] se usa para buscar el valor de la entidad en [CambioDeCampo.Asignar].
 */
fun aplicarCambiosDeCampos(
    attributesJson: String?,
    cambios: List<CambioDeCampo>,
    idEntidad: String? = null,
): String {
    // JSON nulo o inválido: se parte de un objeto vacío.
    val json = runCatching { JSONObject(attributesJson ?: "{}") }.getOrDefault(JSONObject())

    // Changes apply in list order, so each one sees the result of the earlier ones, e.g. a rename
    // followed by an assignment to the new name.
    for (cambio in cambios) when (cambio) {
        is CambioDeCampo.Asignar -> {
            // Solo se toca el campo de las entidades que tienen un valor asignado.
            val valor = idEntidad?.let { cambio.valores[it] } ?: continue
            json.put(cambio.nombre, valor)
        }
        is CambioDeCampo.Agregar -> {
            // Si el campo ya existe, solo se rellena cuando está vacío y el valor nuevo no.
            val actual = json.opt(cambio.nombre)
            // Counts as empty when the value is missing, JSON null, or text that is blank.
            val vacio = actual == null || actual == JSONObject.NULL || actual.toString().isBlank()
            // A missing key is always created, even when the new value is blank.
            if (!json.has(cambio.nombre)) {
                json.put(cambio.nombre, cambio.valor)
            } else if (vacio && cambio.valor.isNotBlank()) {
                json.put(cambio.nombre, cambio.valor)
            }
        }
        is CambioDeCampo.Quitar -> json.remove(cambio.nombre)
        is CambioDeCampo.Renombrar -> {
            // Renaming to the same name, or a key that isn't there, leaves the object untouched.
            if (cambio.anterior == cambio.nuevo || !json.has(cambio.anterior)) continue
            val valor = json.opt(cambio.anterior)
            if (json.has(cambio.nuevo)) {
                // Destino ya tomado: se conserva su dato. La clave vieja solo se retira si
                // estaba vacía; si trae un dato real, se quedan las dos.
                val sinDato =
                    valor == null || valor == JSONObject.NULL || valor.toString().isBlank()
                if (sinDato) {
                    json.remove(cambio.anterior)
                }
            } else {
                json.put(cambio.nuevo, valor)
                json.remove(cambio.anterior)
            }
        }
    }
    return json.toString()
}

/**
 * Normaliza lo escrito en un campo según el tipo de dato de [campo]. Devuelve un [ValorDeCampo] con
 * el valor canónico para guardar o, si no vale, con el texto escrito y el problema encontrado. Un
 * texto vacío es válido.
 */
fun normalizarValorDeCampo(campo: CampoDeCapa, texto: String): ValorDeCampo {
    val t = texto.trim()
    // Blank input is valid for every type, including a list with options.
    if (t.isEmpty()) return ValorDeCampo("")
    return when (campo.tipo) {
        TipoDeCampo.TEXTO -> ValorDeCampo(t)
        TipoDeCampo.ENTERO ->
            if (t.matches(Regex("^[+-]?\\d+$"))) ValorDeCampo(t.removePrefix("+"))
            else ValorDeCampo(t, "Escribe un número entero.")
        TipoDeCampo.DECIMAL -> {
            val numero = t.replace(',', '.').toDoubleOrNull()
            if (numero != null && numero.isFinite()) ValorDeCampo(t.replace(',', '.'))
            else ValorDeCampo(t, "Escribe un número.")
        }
        TipoDeCampo.FECHA ->
            fechaIso(t)?.let { ValorDeCampo(it) }
                ?: ValorDeCampo(t, "Escribe la fecha como AAAA-MM-DD.")
        TipoDeCampo.LISTA ->
            if (campo.opciones.isEmpty() || t in campo.opciones) ValorDeCampo(t)
            else ValorDeCampo(t, "Elige un valor de la lista.")
        // Locale.ROOT keeps lowercasing independent of the device language.
        TipoDeCampo.SI_NO -> when (t.lowercase(Locale.ROOT)) {
            "si", "sí", "yes", "true" -> ValorDeCampo("Sí")
            "no", "false" -> ValorDeCampo("No")
            else -> ValorDeCampo(t, "Elige Sí o No.")
        }
    }
}

/**
 * La fecha como AAAA-MM-DD a partir de AAAA-M-D o D/M/AAAA, o `null` si no se reconoce o la fecha
 * no existe.
 */
fun fechaIso(texto: String): String? {
    val t = texto.trim()
    val iso = Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$").matchEntire(t)
    if (iso != null) {
        val (y, m, d) = iso.destructured
        // Se acepta mes y día de un dígito y se devuelve la forma canónica.
        return runCatching { LocalDate.of(y.toInt(), m.toInt(), d.toInt()).toString() }
            .getOrNull()
    }
    // Con barras: día/mes/año.
    val barras = Regex("^(\\d{1,2})/(\\d{1,2})/(\\d{4})$").matchEntire(t) ?: return null
    // Day comes first here, the reverse of the ISO order.
    val (d, m, y) = barras.destructured
    return runCatching { LocalDate.of(y.toInt(), m.toInt(), d.toInt()).toString() }.getOrNull()
}

/**
 * Efecto de una lista de cambios sobre la lista de nombres del esquema, en el orden en que se
 * anotaron. Solo cuentan los renombres y las bajas; `Agregar` y `Asignar` no cambian la lista.
 */
fun camposTrasCambios(campos: List<String>, cambios: List<CambioDeCampo>): List<String> {
    var resultado = campos
    for (cambio in cambios) {
        resultado = when (cambio) {
            is CambioDeCampo.Renombrar -> resultado.map { if (it == cambio.anterior) cambio.nuevo else it }
            is CambioDeCampo.Quitar -> resultado.filterNot { it == cambio.nombre }
            is CambioDeCampo.Agregar, is CambioDeCampo.Asignar -> resultado
        }
    }
    // A rename onto a name already present leaves two equal entries; distinct keeps the first.
    return resultado.distinct()
}
