package com.belleno.escritorio.analisis

import com.belleno.escritorio.automatizacion.Valor
import kotlin.math.abs
import kotlin.math.pow

/**
 * Revisa las cifras de una narración escrita por un modelo de lenguaje.
 *
 * Se extraen todos los números del texto narrado y cada uno se compara con los
 * que este escritorio calculó. Si la narración nombra un número que el
 * escritorio no tiene, la narración no se aprueba y se listan las cifras
 * sospechosas para revisarlas una a una.
 *
 * Los números que forman parte de un intervalo, una fecha o un rango, o que
 * nombran algo en vez de medirlo, se descartan con su razón. Los que ya venían
 * en el enunciado del usuario se cuentan aparte.
 *
 * Esto no certifica el informe: comprueba el número, no la frase. Una cifra
 * respaldada puede seguir estando mal atribuida.
 */
object VerificadorDeCifras {
    private const val UNIDADES =
        "%|m3|m2|m\u00B3|m\u00B2|cm|mm|km|kg|ha|m|arb|arboles|parcelas|especies|individuos|trozas|estratos|rodales|anos"

    /**
     * decimales counts the digits written after the decimal separator and sets the tolerance in
     * cuadra.
     */
    data class Lectura(val valor: Double, val decimales: Int)

    /**
     * Un número del texto, con sus lecturas posibles.
     *
     * [descarte] trae el motivo cuando el número no es una medida: se guarda
     * en vez de filtrarse para poder mostrar después por qué no se comparó.
     */
    data class Cifra(
        val texto: String,
        val valor: Double,
        val lecturas: List<Lectura>,
        val descarte: Descarte? = null,
    ) {
        val comprobable: Boolean get() = descarte == null
    }

    /** Por qué un número no se compara contra el motor. Cada razón lleva su explicación. */
    enum class Descarte(val explicacion: String) {
        ETIQUETA("nombra algo en vez de medirlo"),
        ORDINAL("elige renglones en vez de medirlos"),
        PRECISION("habla de como se escribe un numero"),
        PAREJA("forma parte de un intervalo, una fecha o un rango"),
        FECHA("es un ano, no una medida"),
    }

    /**
     * aprobada depends only on inventadas, so echoes and discarded figures never block approval.
     */
    data class Veredicto(
        val aprobada: Boolean,
        /** Cifras de la narración que no salen ni del motor ni del enunciado. */
        val inventadas: List<String>,
        val explicacion: String,
        /** Cifras de la narración que el escritorio SÍ produjo. */
        val respaldadas: List<String> = emptyList(),
        /** Cifras que traía el enunciado del usuario: no son del motor y se
         *  cuentan aparte. */
        val ecos: List<String> = emptyList(),
        /** Las que parecen números pero no se comparan por no ser magnitudes. */
        val descartadas: List<String> = emptyList(),
    )

    /**
     * Revisa la narración completa contra las cifras [citadas] por el motor.
     *
     * [enunciado] es el texto con el que se pidió el informe. Sus números se
     * cuentan aparte, como ecos, en vez de como respaldadas o inventadas.
     */
    fun revisar(narracion: String, citadas: List<Double>, enunciado: String = ""): Veredicto {
        /**
         * Non-finite engine values are dropped because they can never match a reading.
         */
        val delMotor = citadas.filter { it.isFinite() }
        /**
         * Only comparable prompt numbers count, and every reading of each one is kept.
         */
        val delEnunciado = cifrasDe(enunciado).filter { it.comprobable }.flatMap { it.lecturas }.map { it.valor }
        // Conjuntos ordenados: sin repetidos, en orden de aparición.
        val respaldadas = linkedSetOf<String>()
        val ecos = linkedSetOf<String>()
        val inventadas = linkedSetOf<String>()
        val descartadas = linkedSetOf<String>()
        /**
         * Each set is keyed by the written text, so a repeated figure counts once per category.
         * The same text can land in two lists when its contexts differ.
         */
        for (c in cifrasDe(narracion)) {
            when {
                // Intervalos, fechas, rangos y etiquetas: no se comparan.
                !c.comprobable -> descartadas += c.texto

                // The engine is checked before the prompt, so a figure found in both is counted as
                // backed, not as an echo.
                c.lecturas.any { l -> delMotor.any { cuadra(l, it) } } -> respaldadas += c.texto

                // El modelo la repitió del enunciado.
                c.lecturas.any { l -> delEnunciado.any { cuadra(l, it) } } -> ecos += c.texto

                else -> inventadas += c.texto
            }
        }
        val lista = inventadas.toList()
        return Veredicto(
            aprobada = inventadas.isEmpty(),
            inventadas = lista,
            explicacion = explicar(lista, respaldadas.size, ecos.toList(), descartadas.size),
            respaldadas = respaldadas.toList(),
            ecos = ecos.toList(),
            descartadas = descartadas.toList(),
        )
    }

    /** Cifras que el escritorio SÍ produjo, tomadas de las celdas numéricas. */
    fun citadasDe(celdas: List<OperacionesSobreTabla.Celda>): List<Double> =
        celdas.mapNotNull { it.numero }

    /** Todos los valores numéricos de una tabla. */
    fun citadasDe(tabla: Valor.Tabla): List<Double> =
        tabla.filas.flatMap { fila -> fila.mapNotNull { OperacionesSobreTabla.numeroDe(it) } }

    private fun explicar(inventadas: List<String>, respaldadas: Int, ecos: List<String>, descartadas: Int): String {
        val cola = "Se comprueba el numero, no la frase: una cifra respaldada puede seguir estando mal atribuida."
        // Los ecos se nombran después del veredicto.
        val repetidas = if (ecos.isEmpty()) "" else " Repetidas del texto que se le entrego, no del motor: ${enumerar(ecos)}."
        return if (inventadas.isEmpty()) {
            "Ninguna cifra sin respaldo. $respaldadas respaldadas por el motor, ${ecos.size} repetidas del texto que se le entrego, $descartadas descartadas por no ser magnitudes." +
                "$repetidas $cola"
        } else {
            "No publiques esta narracion: ${inventadas.size} ${if (inventadas.size == 1) "cifra no sale" else "cifras no salen"} del motor " +
                "(${enumerar(inventadas)}). $respaldadas respaldadas, $descartadas descartadas por no ser magnitudes.$repetidas " +
                cola
        }
    }

    /**
     * Names at most twelve figures. For example, fifteen figures show twelve followed by " y 3
     * mas".
     */
    private fun enumerar(cifras: List<String>): String =
        cifras.take(12).joinToString(", ") + (if (cifras.size > 12) " y ${cifras.size - 12} mas" else "")

    /**
     * ¿Es esta lectura el valor que produjo el motor?
     *
     * Se tolera el redondeo implícito en los decimales escritos: si la
     * narración dice "8.6", vale cualquier valor a media unidad del último
     * decimal. Se suman unos ulps de holgura por el error de coma flotante.
     */
    private fun cuadra(lectura: Lectura, valorDelMotor: Double): Boolean {
        if (!valorDelMotor.isFinite() || !lectura.valor.isFinite()) return false
        // A reading with 1 decimal accepts anything within 0.05, so "8.6" matches 8.55 through
        // 8.65. With 0 decimals the margin is 0.5.
        val tolerancia = 0.5 * 10.0.pow(-lectura.decimales)
        // Eight ulps of the larger operand absorb binary rounding, so an exact half-unit boundary
        // still matches.
        val holgura = 8.0 * maxOf(Math.ulp(valorDelMotor), Math.ulp(lectura.valor))
        return abs(valorDelMotor - lectura.valor) <= tolerancia + holgura
    }

    private val NUMERO = Regex("""(?<![\p{L}\p{N}])[+−-]?(?>[0-9]+(?:[.,\u00A0\u202F][0-9]+)*)(?:(?![\p{L}])|(?=(?:${UNIDADES})(?![a-z0-9])))""")

    /** Las uniones que arman intervalos, fechas y rangos. */
    private const val UNIONES = "-/:–—"

    /**
     * Lo que sigue a la cifra: una unidad la confirma como medida; un ordinal
     * o una palabra sobre precisión la descartan.
     */
    private val UNIDAD = Regex("^[ \u00A0]{0,2}(?:${UNIDADES})(?![a-z0-9])")
    private val ORDINAL =
        Regex("^[ \u00A0]{0,2}(?:primer|primera|primeras|primeros|ultima|ultimas|ultimo|ultimos|siguientes|anteriores|restantes)(?![a-z])")
    private val PRECISION =
        Regex("^[ \u00A0]{0,2}(?:decimal|decimales|cifras|digitos|caracteres)(?![a-z])")

    // La palabra completa justo antes de la cifra, saltando espacios, '#', 'º' o '°'.
    private val PALABRA_ANTES = Regex("([a-z]+)[ \u00A0#º°]{0,3}\\z")

    /** Palabras que, justo antes de una cifra, la vuelven un nombre en vez de una medida. */
    private val ETIQUETAS = setOf(
        "aviso", "hallazgo", "problema", "opcion",
        "funcion", "fila", "columna", "renglon",
        "parcela", "estrato", "rodal", "clase",
        "punto", "paso", "pagina", "apartado",
        "nota", "version", "tabla", "figura",
        "capitulo", "grafico", "seccion", "anexo",
        "numero", "num", "nro", "id", "modelo",
        "ecuacion", "arbol", "troza", "sitio",
        "codigo", "unidad", "venta", "indice", "item", "linea", "regla",
    )

    /** Palabras que, antes de un número de cuatro cifras, lo marcan como año. */
    private val ANTES_DE_FECHA =
        setOf("en", "desde", "hasta", "hacia", "durante", "ano", "anos", "fecha", "campana", "temporada")

    /** La cifra va unida por una de [UNIONES] a otro dígito, por delante o por detrás. */
    private fun esPareja(plano: String, ini: Int, fin: Int): Boolean {
        // Checks the character before the separator as well, so a lone "-3" is read as a sign and
        // not as part of a pair. The U+2212 minus is not in UNIONES.
        val porDelante = ini >= 2 && plano[ini - 1] in UNIONES && plano[ini - 2].isDigit()
        // The bounds test keeps fin + 1 inside the text before it is indexed.
        val porDetras = fin + 1 < plano.length && plano[fin] in UNIONES && plano[fin + 1].isDigit()
        return porDelante || porDetras
    }

    /**
     * A four-digit number from 1900 to 2100 is a year only after a date word. A bare "2015" is
     * still compared.
     */
    private fun esAno(escrito: String, palabraAntes: String?): Boolean {
        // Cuatro dígitos entre 1900 y 2100, precedidos por una palabra de fecha.
        if (escrito.length == 4 && escrito.all { it.isDigit() } && escrito.toInt() in 1900..2100) {
            return palabraAntes != null && palabraAntes in ANTES_DE_FECHA
        }
        return false
    }

    internal fun descarteDe(plano: String, ini: Int, fin: Int): Descarte? {
        // A pair is ruled out before any unit is checked, so "10-20 m" is discarded even though a
        // unit follows.
        if (esPareja(plano, ini, fin)) return Descarte.PAREJA

        // Una unidad detrás manda sobre cualquier etiqueta delante.
        val despues = plano.substring(fin, minOf(plano.length, fin + CARACTERES_ALREDEDOR))
        // A unit after the number makes it a measurement even if a label or year word comes before
        // it. For example, "parcela 3 ha" is still compared.
        if (UNIDAD.containsMatchIn(despues)) return null
        if (ORDINAL.containsMatchIn(despues)) return Descarte.ORDINAL
        if (PRECISION.containsMatchIn(despues)) return Descarte.PRECISION

        val antes = plano.substring(maxOf(0, ini - CARACTERES_ALREDEDOR), ini)
        // Matches only [a-z] letters, which is why ETIQUETAS and ANTES_DE_FECHA are written
        // without accents.
        val palabra = PALABRA_ANTES.find(antes)?.groupValues?.get(1)
        if (palabra != null && palabra in ETIQUETAS) return Descarte.ETIQUETA
        if (esAno(plano.substring(ini, fin), palabra)) return Descarte.FECHA
        return null
    }

    // Cuántos caracteres se miran antes y después de la cifra.
    private const val CARACTERES_ALREDEDOR = 20

    /** Las cifras de [texto], cada una con sus lecturas y su descarte si lo tiene. */
    fun cifrasDe(texto: String): List<Cifra> {
        // The empty default prompt therefore contributes no echoes.
        if (texto.isEmpty()) return emptyList()
        // Offsets and matched text come from the flattened text, not from texto.
        val plano = Texto.plano(texto)
        return NUMERO.findAll(plano).map { encontrado ->
            val lecturas = lecturasDe(encontrado.value)
            // When no reading exists, for example because the digits overflow a Double, valor is
            // NaN and nothing matches. The number ends up invented unless it was discarded.
            Cifra(
                texto = encontrado.value,
                valor = lecturas.firstOrNull()?.valor ?: Double.NaN,
                lecturas = lecturas,
                descarte = descarteDe(plano, encontrado.range.first, encontrado.range.last + 1),
            )
        }.toList()
    }

    /**
     * Interpreta el número escrito: "." y "," pueden ser separador de miles o
     * decimal. El caso ambiguo ("1.250") devuelve ambas lecturas en vez de
     * elegir. El signo se toma del propio texto.
     */
    internal fun lecturasDe(escrito: String): List<Lectura> {
        // Se quitan los espacios duros, que pueden separar miles.
        val v = escrito.replace("\u00A0", "").replace("\u202F", "")
        val negativo = v.startsWith("-") || v.startsWith("−")
        // Every leading sign is stripped, and the sign comes only from the first character.
        val x = v.trimStart('+', '-', '−')
        // A string made only of signs has no reading.
        if (x.isEmpty()) return emptyList()
        val signo = if (negativo) -1.0 else 1.0

        val puntos = x.count { it == '.' }
        val comas = x.count { it == ',' }
        when {
            // Formas mezcladas son inequívocas: el último separador es el decimal.
            puntos > 0 && comas > 0 -> {
                // Mixed separators split at the last one. For example, "1.250,75" and "1,250.75"
                // both read 1250.75 with 2 decimals.
                val corte = maxOf(x.lastIndexOf('.'), x.lastIndexOf(','))
                return listOfNotNull(lectura(x.take(corte), x.substring(corte + 1), signo))
            }
            puntos + comas == 0 -> return listOfNotNull(lectura(x, "", signo))
            // Varios separadores iguales ("1.250.000") son miles en cadena.
            puntos + comas > 1 -> return listOfNotNull(lectura(x, "", signo))
        }
        val corte = if (puntos == 1) x.indexOf('.') else x.indexOf(',')
        val entera = x.take(corte)
        val decimal = x.substring(corte + 1)
        // Only a lone separator followed by exactly three digits, with one to three integer digits
        // not starting with 0, counts as ambiguous. For example, "1.250" gives both 1250 and 1.25,
        // while "0.250" gives only 0.25.
        val ambiguo = decimal.length == 3 && entera.length in 1..3 && !entera.startsWith("0")
        return if (ambiguo) {
            // Se devuelven las dos lecturas: como miles y como decimal.
            listOfNotNull(lectura(x, "", signo), lectura(entera, decimal, signo))
        } else {
            listOfNotNull(lectura(entera, decimal, signo))
        }
    }

    private fun lectura(entera: String, decimal: String, signo: Double): Lectura? {
        // A missing integer part reads as 0, so ".5" becomes 0.5.
        val izquierda = entera.filter { it.isDigit() }.ifEmpty { "0" }
        val derecha = decimal.filter { it.isDigit() }
        // Non-numeric or overflowing text yields null instead of a reading.
        return ("$izquierda${if (derecha.isEmpty()) "" else ".$derecha"}").toDoubleOrNull()
            ?.takeIf { it.isFinite() }?.let { Lectura(signo * it, derecha.length) }
    }
}
