package com.talbetec.data.importer

import java.text.Normalizer

/**
 * Limpieza del "ruido" típico de una planilla de campo, antes de tocar los valores:
 * marcadores de vacío, números con formato local o unidad pegada y unidades declaradas
 * en el encabezado.
 */
object ImportText {

    /**
     * Forma comparable: sin tildes, en minúscula y sin nada que no sea [a-z0-9].
     * Así "DAP_cm" y "DAP cm" se leen igual.
     */
    fun normalizar(valor: String): String {
        // NFD splits accented letters into base plus combining marks, and MARCAS drops the marks.
        // NFD leaves "²" and "³" whole, so they are mapped to digits by hand. That way "m²" ends
        // up as "m2" rather than "m".
        val sinTildes = Normalizer.normalize(valor.trim(), Normalizer.Form.NFD)
            .replace(MARCAS, "")
        return sinTildes.lowercase().replace("²", "2").replace("³", "3")
            .replace(NO_ALFANUMERICO, "")
    }

    /**
     * Recorta el texto y colapsa cualquier corrido de espacios en blanco en un único espacio.
     */
    fun limpiar(valor: String): String {
        val recortado = valor.trim()
        // Solo se reescribe si hay un blanco distinto del espacio o dos espacios seguidos.
        var anterior = 'x'
        for (c in recortado) {
            if (c == '\t' || c == '\n' || c == '\r' || c == '\u000B' || c == '\u000C'
                || (c == ' ' && anterior == ' ')
            ) {
                // Java's \s matches exactly the five blanks tested above plus the space, so the
                // regex runs only when it would change something. A non-breaking space is kept.
                return ESPACIOS.replace(recortado, " ")
            }
            anterior = c
        }
        return recortado
    }

    /** ¿Es un marcador de "sin dato"? "-", "s/d", "N/A", "#DIV/0!"… */
    fun esAusente(valor: String): Boolean {
        val limpio = valor.trim().lowercase()
        // The set includes "", so a blank or whitespace-only cell counts as absent.
        return limpio in vacios
    }

    /**
     * Número de una celda, con o sin la unidad pegada ("42,5 cm", "69.8%").
     *
     * Devuelve null si no es numérico: el caller decide si eso es un aviso (el DAP vino
     * en blanco) o un rechazo (vino texto donde tenía que venir un número).
     */
    fun numero(valor: String): Double? {
        if (esAusente(valor)) return null
        val directo = valor.trim()
        // Atajo: un número ya bien formado se lee tal cual.
        if (FORMA_NUMERICA.matches(directo)) return directo.toDoubleOrNull()
        return numeroLocalizado(directo)
    }

    private fun numeroLocalizado(directo: String): Double? {
        // Se quitan espacios duros, comillas y la unidad pegada al final.
        val sinEspacioDuro = directo.replace("\u00A0", "").replace("\"", "").replace("'", "")
        val sinUnidad = UNIDAD_PEGADA.replace(sinEspacioDuro, "")
            .replace(" ", "")
        if (sinUnidad.isBlank()) return null

        // Coma y punto a la vez: el último es el decimal (formato latino "1.234,5"
        // o anglo "1,234.5").
        val coma = sinUnidad.lastIndexOf(',')
        val punto = sinUnidad.lastIndexOf('.')
        // "1.234,5" → "1234.5" and "1,234.5" → "1234.5". A lone comma is read as decimal, so
        // "1,234" gives 1.234. "1,2,3" becomes "1.2.3" and is rejected below.
        val normalizado = when {
            coma >= 0 && punto >= 0 && coma > punto ->
                sinUnidad.replace(".", "").replace(',', '.')
            coma >= 0 && punto >= 0 -> sinUnidad.replace(",", "")
            // Solo coma: se toma como decimal.
            coma >= 0 -> sinUnidad.replace(',', '.')
            else -> sinUnidad
        }
        if (!FORMA_NUMERICA.matches(normalizado)) return null
        return normalizado.toDoubleOrNull()
    }

    /**
     * Área de parcela con la unidad en el valor ("1.250 m2", "10000m²").
     *
     * Si lo que queda sin la unidad de área tiene forma de miles agrupados ("1.250",
     * "12,500"), los separadores se toman como miles; si no, se lee como [numero].
     */
    fun area(valor: String): Double? {
        if (esAusente(valor)) return null
        val sinUnidad = valor.trim().replace("\u00A0", "").replace(" ", "")
            .replace(UNIDAD_DE_AREA, "")
        // Thousands grouping wins here, unlike in [numero]: "1.250 m2" gives 1250, while
        // numero("1.250") gives 1.25. Anything else, such as "1.250,5 m2" or "2 ha", goes to
        // [numero] on the text without the area unit.
        if (MILES.matches(sinUnidad)) {
            return sinUnidad.replace(".", "").replace(",", "").toDoubleOrNull()
        }
        return numero(sinUnidad)
    }

    /** Entero para un conteo de troncos: tolera "27.0", rechaza el "0,5" que no puede ser. */
    fun entero(valor: String): Int? {
        val n = numero(valor) ?: return null
        if (n % 1.0 != 0.0) return null
        // The range check stops Double.toInt from clamping out-of-range values to Int.MIN_VALUE or
        // Int.MAX_VALUE. Infinity never gets here, because its remainder is NaN and was rejected
        // above.
        if (n !in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) return null
        return n.toInt()
    }

    /**
     * Si el ENCABEZADO crudo declara la unidad ("DAP (in)", "Altura_cm", "AREA_PARCELA ha"),
     * devuelve el factor para llevarlo a la unidad interna (cm / m / m²).
     *
     * Esto NO adivina: si el encabezado no dice la unidad, no hay nada que convertir.
     */
    fun conversionDeclarada(campo: ImportField, encabezadoCrudo: String): Conversion? {
        val unidad = unidadDe(encabezadoCrudo) ?: return null
        // A header with no unit can still yield a word, such as "parcela" from "AREA_PARCELA". It
        // matches no case, so the result is null.
        return when (campo) {
            ImportField.DAP -> when (unidad) {
                "inches", "pulgada", "in", "inch", "pulg", "pulgadas" ->
                    Conversion(2.54, "in → cm (×2.54)")
                "mm" -> Conversion(0.1, "mm → cm (÷10)")
                else -> null
            }
            ImportField.ALTURA -> when (unidad) {
                "cm" -> Conversion(0.01, "cm → m (÷100)")
                "ft", "pie", "feet", "foot", "pies" ->
                    Conversion(0.3048, "ft → m (×0.3048)")
                else -> null
            }
            ImportField.AREA_PARCELA -> when (unidad) {
                "hectarea", "ha", "hectareas" -> Conversion(10_000.0, "ha → m² (×10 000)")
                else -> null
            }
            ImportField.RADIO_PARCELA, ImportField.LADO_PARCELA -> when (unidad) {
                "cm" -> Conversion(0.01, "cm → m (÷100)")
                "ft", "pie", "feet", "pies" ->
                    Conversion(0.3048, "ft → m (×0.3048)")
                else -> null
            }
            else -> null
        }
    }

    /**
     * The raw value is multiplied by factor, so 10 in × 2.54 gives 25.4 cm.
     */
    data class Conversion(val factor: Double, val descripcion: String)

    private fun unidadDe(encabezadoCrudo: String): String? {
        // Primero una unidad entre paréntesis al final; si no, la última palabra tras "_", "-" o espacio.
        val texto = Normalizer.normalize(encabezadoCrudo.trim().lowercase(), Normalizer.Form.NFD)
            .replace(MARCAS, "")
        /**
         * Parentheses are checked first, so "DAP (in)" gives "in" even when the header also ends
         * in a word.
         */
        UNIDAD_ENTRE_PARENTESIS.find(texto)?.let { return limpiarUnidad(it.groupValues[1]) }
        UNIDAD_AL_FINAL.find(texto)?.let { return limpiarUnidad(it.groupValues[1]) }
        return null
    }

    private fun limpiarUnidad(valor: String): String? {
        val sinTildes = Normalizer.normalize(valor, Normalizer.Form.NFD).replace(MARCAS, "")
        // Superscripts and "/" are dropped rather than mapped, so "(m²)" gives "m".
        val limpio = sinTildes.replace(NO_ALFANUMERICO_SUELTO, "")
        return limpio.ifBlank { null }
    }

    private val MARCAS = Regex("\\p{Mn}+")
    private val NO_ALFANUMERICO = Regex("[^a-z0-9]+")
    private val NO_ALFANUMERICO_SUELTO = Regex("[^a-z0-9]")
    private val ESPACIOS = Regex("\\s+")
    private val UNIDAD_PEGADA =
        Regex("(?i)\\s*(cm|mm|m2|m3|m|%|ha|ft|in|pulg|pulgadas|pies|pie|anos|años|years|yr)\\.?$")
    private val UNIDAD_DE_AREA = Regex("(?i)(m2|m²|metroscuadrados|sqm)$")
    private val MILES = Regex("[+-]?\\d{1,3}([.,]\\d{3})+")
    private val UNIDAD_ENTRE_PARENTESIS = Regex("\\(([a-z²2³/]{1,12})\\)\\s*$")
    private val UNIDAD_AL_FINAL = Regex("[_\\-\\s]([a-z²2³]{1,10})\\s*$")

    /**
     * Marcadores de "sin dato" en minúscula, incluidos los códigos de error de las planillas.
     */
    private val vacios = setOf(
        "", "-", "--", "---", ".", "na", "n/a", "nd", "n/d", "s/d", "sd",
        "sin dato", "sin datos", "null", "nulo", "none", "ninguno",
        // Códigos de error de Excel, en inglés y en español.
        "#n/a", "#na", "#value!", "#valor!", "#¡valor!", "#div/0!", "#ref!",
        "#nombre?", "#name?", "#null!", "#num!",
    )

    /**
     * Forma de un número ya normalizado: signo opcional, punto decimal y exponente opcional.
     */
    private val FORMA_NUMERICA = Regex("[+-]?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")

}
