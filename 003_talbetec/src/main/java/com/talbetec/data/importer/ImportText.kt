package com.talbetec.data.importer

import java.text.Normalizer
import java.util.Locale

/**
 * Normalización de TEXTO, detección de celdas ausentes, parseo numérico de celdas y
 * conversiones de unidad declaradas en encabezados.
 */
object ImportText {

    // Normaliza nombres de encabezado para mapearlos contra tokens conocidos.
    // "Vol (m³)"/"vol_m3"/"vol m3" → "volm3"; "Nombre Común" → "nombrecomun".
    // Ojo: `²`/`³` se mapean a '2'/'3' para diferenciar `g_m²` de `g_m³`
    // (sin esto ambos colapsarían a `gm`).
    fun normalizar(valor: String): String {
        // NFD splits accents into combining marks, which are then stripped: "Común" → "Comun". ²
        // and ³ survive NFD and are handled below.
        val sinAcentos = Normalizer.normalize(valor.trim(), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
        return sinAcentos
            .lowercase(Locale.ROOT)
            .replace("²", "2")
            .replace("³", "3")
            .replace("[^a-z0-9]+".toRegex(), "")
    }

    // Colapsa espacios internos conservando mayúsculas/acentos (a diferencia de normalizar).
    fun limpiar(valor: String): String = valor.trim().replace("\\s+".toRegex(), " ")

    /**
     * Convenciones de AUSENCIA exportadas por planillas. Una celda que coincide (tras
     * `trim().lowercase()`) se trata como AUSENTE.
     *
     * Incluye los errores de Excel como `#N/A`, `#NA` o `#DIV/0!`.
     */
    private val vacios = setOf(
        "", "-", "--", "---", ".",
        "na", "n/a", "nd", "n/d", "s/d", "sd", "sin dato", "sin datos",
        "null", "nulo", "none", "ninguno",
        "#n/a", "#na",
        "#value!", "#valor!", "#¡valor!",
        "#div/0!", "#ref!", "#nombre?", "#name?", "#null!", "#num!",
    )

    /**
     * " N/A " and "#DIV/0!" both count as absent because the cell is trimmed and lowercased first.
     */
    fun esAusente(valor: String): Boolean = valor.trim().lowercase(Locale.ROOT) in vacios

    // Forma numérica canónica (tras quitar espacios, miles y sufijos): dígitos con
    // punto decimal opcional y exponente opcional. Valida el resto de la celda para
    // no tragarse "12algo" como `12` ni "1,2,3" como `1.2`.
    private val FORMA_NUMERICA = Regex("[+-]?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")

    // Parseo numérico de celdas de planilla. Maneja el caso ambiguo mínimo:
    // "1.234,5" (europeo) vs "1,234.5" (anglo) — el último separador gana como decimal.
    //   1) quitar NBSP y comillas
    //   2) quitar sufijos de unidad finales y espacios
    //   3) decidir el separador decimal: si aparecen ambos, el último es el decimal;
    //      si solo aparece uno, se toma como decimal
    //   4) validar con regex estricta; null si la celda AÚN no es un número
    // No validamos agrupación de miles, así que un punto-separador-de-miles con dígitos
    // tras él parsea como decimal.
    fun numero(valor: String): Double? {
        if (esAusente(valor)) return null
        var n = valor.trim()
            .replace("\u00A0", "")              // NBSP
            .replace("\"", "")                  // comillas
            .replace("'", "")

        // Sufijos de unidad más frecuentes en planillas de campo (decoración, no valor
        // numérico). Si una celda trae una unidad distinta, no se inventa un número: null.
        n = n.replace(
            Regex("(?i)\\s*(cm|mm|m2|m3|m|%|ha|ft|in|pulg|pulgadas|pies|pie|anos|años|years|yr)\\.?$"),
            "",
        ).replace(" ", "")

        // A cell holding only a unit such as "cm" is blank here and yields null.
        if (n.isBlank()) return null

        val lastComma = n.lastIndexOf(',')
        val lastDot   = n.lastIndexOf('.')

        n = when {
            // Both separators present, so the last one is the decimal: "1.234,5" → "1234.5" and
            // "1,234.5" → "1234.5".
            lastComma >= 0 && lastDot >= 0 ->
                if (lastComma > lastDot) {
                    n.replace(".", "").replace(',', '.')
                } else {
                    n.replace(",", "")
                }
            // A lone comma is always decimal: "1,234" → 1.234, not 1234. A lone dot is left as is,
            // so "1.234.567" fails the regex below.
            lastComma >= 0 -> n.replace(',', '.')
            else           -> n
        }

        if (!FORMA_NUMERICA.matches(n)) return null
        return n.toDoubleOrNull()
    }

    // Parseo de ÁREA con separador de MILES ("14.466" = 14 466). [numero] lo lee como
    // decimal porque decide decimal-vs-miles solo por posición. Aquí, tras quitar espacios
    // y un sufijo de m², si la celda es de 1 a 3 dígitos seguidos de bloques de 3 dígitos
    // separados por punto o coma, los separadores se leen como miles. Si no aplica, delega
    // en [numero].
    fun area(valor: String): Double? {
        if (esAusente(valor)) return null
        val n = valor.trim().replace("\u00A0", "").replace(" ", "")
        val sinSufijoArea = n.replace(Regex("(?i)(m2|m²|metroscuadrados|sqm)$"), "")
        // "14.466" → 14466 and "1,234,567" → 1234567. "14.46" does not match (its last block has 2
        // digits) and falls through to numero as 14.46.
        if (sinSufijoArea.matches(Regex("[+-]?\\d{1,3}([.,]\\d{3})+"))) {
            return sinSufijoArea.replace(".", "").replace(",", "").toDoubleOrNull()
        }
        // Receives the copy without the area suffix, which numero's own cleanup misses for "m²".
        return numero(sinSufijoArea)
    }

    // Variante entera: el resultado debe ser un entero EXACTO (no se trunca un decimal).
    fun entero(valor: String): Int? {
        val d = numero(valor) ?: return null
        // "2.5" → null, while "3,0" → 3.0 → 3.
        if (d % 1.0 != 0.0) return null
        // Range check comes first because Double.toInt clamps out-of-range values: 3e10 would
        // otherwise silently become Int.MAX_VALUE.
        return if (d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else null
    }

    // Conversiones de unidad DECLARADAS en el encabezado de una planilla de campo (el uso clásico
    // del sufijo final: "dap (in)", "altura (ft)", "area_ha"). Devuelve solo un FACTOR que lleva el
    // valor leído a la UNIDAD CANÓNICA del campo: `dap` en cm, `altura` en m, `area_parcela` en m²
    // y `radio_parcela`/`lado_parcela` en m.
    //   • dap en inches/mm  · altura en cm/ft  · área en ha  · parcela en cm/ft
    // Un encabezado sin unidad reconocida devuelve null.
    fun conversionDeclarada(campo: ImportField, encabezadoCrudo: String): Conversion? {
        val unidad = unidadDe(encabezadoCrudo) ?: return null
        return when (campo) {
            // A header already in the canonical unit ("dap (cm)") returns null, meaning no
            // conversion is applied.
            ImportField.DAP -> when (unidad) {
                "inches", "pulgada", "in", "inch", "pulg", "pulgadas" ->
                    Conversion(factor = 2.54, descripcion = "in → cm (×2.54)")
                "mm" -> Conversion(factor = 0.1, descripcion = "mm → cm (÷10)")
                else -> null
            }
            ImportField.ALTURA -> when (unidad) {
                "cm" -> Conversion(factor = 0.01, descripcion = "cm → m (÷100)")
                "ft", "pie", "feet", "foot", "pies" ->
                    Conversion(factor = 0.3048, descripcion = "ft → m (×0.3048)")
                else -> null
            }
            // Áreas y lados van en m² y m respectivamente, así que
            // los headers en hectáreas o centímetros se convierten acá.
            ImportField.AREA_PARCELA -> when (unidad) {
                "hectarea", "ha", "hectareas" ->
                    Conversion(factor = 10_000.0, descripcion = "ha → m² (×10 000)")
                else -> null
            }
            ImportField.RADIO_PARCELA, ImportField.LADO_PARCELA -> when (unidad) {
                "cm" -> Conversion(factor = 0.01, descripcion = "cm → m (÷100)")
                "ft", "pie", "feet", "pies" ->
                    Conversion(factor = 0.3048, descripcion = "ft → m (×0.3048)")
                else -> null
            }
            else -> null // los demás campos no llevan conversión de unidad.
        }
    }

    // Factor a aplicar al valor y su etiqueta legible (para el aviso de conversión).
    data class Conversion(val factor: Double, val descripcion: String)

    // Extrae la unidad declarada del encabezado. Se acepta la unidad ENTRE PARÉNTESIS
    // ("dap (in)") o como token final ("dap_cm", "altura ft"), y se normaliza sin acentos
    // ni separadores → minúsculas pura.
    private fun unidadDe(encabezadoCrudo: String): String? {
        /**
         * Lowercased first so the [a-z] classes below match "DAP (IN)".
         */
        val t = Normalizer.normalize(encabezadoCrudo.trim(), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase(Locale.ROOT)
        // 1) Entre paréntesis al final: "dap (in)".
        Regex("\\(([a-z²2³3/]{1,12})\\)\\s*$").find(t)
            ?.let { return limpiarUnidad(it.groupValues[1]) }
        // 2) Token final separado: "dap_cm", "altura ft", "Altura metros".
        Regex("[_\\-\\s]([a-z²2³3]{1,10})\\s*$").find(t)
            ?.let { return limpiarUnidad(it.groupValues[1]) }
        return null
    }

    // Quita acentos, conserva solo [a-z0-9] y devuelve null si quedó vacía.
    private fun limpiarUnidad(valor: String): String? {
        val sinAcentos = Normalizer
            .normalize(valor, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
        // Superscripts are dropped too, so "(m²)" becomes "m", unlike normalizar.
        val limpio = sinAcentos.replace(Regex("[^a-z0-9]"), "")
        // For example "(/)" cleans to empty and counts as no unit.
        return limpio.ifBlank { null }
    }
}
