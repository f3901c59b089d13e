/*
 * Turns label expression text into a tree of nodes and evaluates that tree against a
 * caller-supplied Contexto. leer runs the recursive-descent Analizador over the whole text and
 * keeps the resulting root. evaluar walks the tree, producing text or number values, and returns
 * text. Function names are normalised (lowercased, accents stripped) and mapped from synonyms to a
 * canonical Spanish name twice: at parse time to reject unknown functions, and again at evaluation
 * to dispatch. Parse failures raise ErrorDeSintaxis with a character position. Evaluation never
 * raises for bad data: non-numeric operands, division by zero and absent values become empty text.
 */
package com.belleno.escritorio.cartostudio.etiquetas

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/** Nombres especiales que apuntan a atributos de identidad del objeto. */
internal val ESPECIALES = setOf("nombre", "descripcion", "id", "capa", "tipo")

/** Forma canónica (ES) de cada función a partir de sus sinónimos en otros idiomas. */
private val SINONIMOS = mapOf(
    "round" to "redondear", "upper" to "mayusculas", "lower" to "minusculas", "title" to "titulo",
    "left" to "izquierda", "right" to "derecha", "coalesce" to "si_vacio", "concat" to "concatenar",
    "format" to "formato", "trim" to "recortar", "area" to "area_ha",
    "perimeter" to "perimetro_m", "length" to "longitud_m", "longitud" to "longitud_m",
    "perimetro" to "perimetro_m", "arredondar" to "redondear", "maiusculas" to "mayusculas",
)

/**
 * Normalises the name, then maps synonyms. For example, "Round" becomes "round" and then
 * "redondear", and "Longitud" becomes "longitud_m". An unmapped name comes back normalised, so
 * "Área_HA" becomes "area_ha".
 */
internal fun canonica(nombre: String): String {
    val n = Expresion.normal(nombre)
    return SINONIMOS[n] ?: n
}

/** Nombres de función reconocidos (canónicos). */
internal val FUNCIONES = setOf(
    "redondear", "formato", "mayusculas", "minusculas", "titulo", "izquierda", "derecha",
    "si_vacio", "concatenar", "recortar", "area_ha", "area_m2", "perimetro_m", "longitud_m",
    "x", "y", "lat", "lon",
)

internal fun numero(t: String): Double? = t.trim().toDoubleOrNull()?.takeIf { it.isFinite() }

/**
 * A value within 1e-9 of an integer prints without decimals, so 3.0000000001 gives "3". Other
 * values get up to six decimals with a dot and no grouping, so 1/3 gives "0.333333". Non-finite
 * values give empty text.
 */
internal fun bonito(v: Double): String = when {
    v.isInfinite() || v.isNaN() -> ""
    abs(v - v.roundToLong()) < 1e-9 -> v.roundToLong().toString()
    else -> DecimalFormat("0.######", DecimalFormatSymbols(Locale.US)).format(v)
}

/**
 * Expresión de las etiquetas: campos, datos especiales, textos, números,
 * operadores y funciones. Se lee con un analizador de descenso recursivo.
 */
class Expresion private constructor(val texto: String, private val raiz: Nodo) {

    /**
     * Computed from the tree on first access. Names are kept as written in the expression, because
     * normalisation only happens at lookup time in Campo.
     */
    val campos: Set<String> by lazy { raiz.campos() }

    fun evaluar(ctx: Contexto): String = raiz.valor(ctx).comoTexto()

    /**
     * campo receives the normalised field name, and especial receives one of the ESPECIALES names.
     * A null from any of the three methods is treated as empty text.
     */
    interface Contexto {
        fun campo(nombre: String): String?
        fun especial(nombre: String): String?

        /** Funciones geométricas (longitud_m, area_ha, x, y, …); null = sin valor. */
        fun geometrica(funcion: String): Double?
    }

    /**
     * posicion is the index into the expression text where parsing failed.
     */
    class ErrorDeSintaxis(mensaje: String, val posicion: Int) :
        IllegalArgumentException(mensaje)

    // ---- Valores y árbol -----------------------------------------------

    private sealed class Valor {
        /**
         * Every node yields one of these two kinds. Text counts as a number only when numero can
         * parse it, and a number prints through bonito.
         */
        abstract fun comoTexto(): String
        abstract fun comoNumero(): Double?
        data class Texto(val v: String) : Valor() {
            override fun comoTexto() = v
            override fun comoNumero() = numero(v)
        }

        data class Numero(val v: Double) : Valor() {
            override fun comoTexto() = bonito(v)
            override fun comoNumero() = v
        }
    }

    /**
     * Parse tree. valor evaluates a subtree recursively, and campos gathers the field names it
     * references. Literals and specials contribute no field names.
     */
    private sealed class Nodo {
        abstract fun valor(ctx: Contexto): Valor
        open fun campos(): Set<String> = emptySet()

        class Literal(val v: Valor) : Nodo() {
            override fun valor(ctx: Contexto) = v
        }

        class Campo(val nombre: String) : Nodo() {
            /**
             * The lookup uses the normalised name, so [Población] asks the context for
             * "poblacion". A missing field becomes empty text.
             */
            override fun valor(ctx: Contexto) = Valor.Texto(ctx.campo(normal(nombre)) ?: "")
            override fun campos() = setOf(nombre)
        }

        class Especial(val nombre: String) : Nodo() {
            override fun valor(ctx: Contexto) = Valor.Texto(ctx.especial(nombre) ?: "")
        }

        class Binario(val op: Char, val a: Nodo, val b: Nodo) : Nodo() {
            /**
             * Both operands are evaluated before the operator is considered.
             */
            override fun valor(ctx: Contexto): Valor {
                val x = a.valor(ctx)
                val y = b.valor(ctx)
                if (op == '&') return Valor.Texto(x.comoTexto() + y.comoTexto())
                val nx = x.comoNumero()
                val ny = y.comoNumero()
                // Worked cases: 2 + 3 gives 5. "2" + 3 gives "23", because a text literal forces
                // concatenation. A field holding "2" plus 3 gives 5, because field text that
                // parses as a number is added. "a" + 1 gives "a1".
                if (op == '+') {
                    // «+» suma solo si ambos operandos son números; si hay texto,
                    // concatena.
                    val hayTexto = (x is Valor.Texto && nx == null) ||
                        (y is Valor.Texto && ny == null) ||
                        (a is Literal && a.v is Valor.Texto) ||
                        (b is Literal && b.v is Valor.Texto)
                    return if (hayTexto || nx == null || ny == null) {
                        Valor.Texto(x.comoTexto() + y.comoTexto())
                    } else {
                        Valor.Numero(nx + ny)
                    }
                }
                // Subtraction, multiplication and division need both operands numeric; otherwise
                // the result is empty text. Division by zero also yields empty text.
                if (nx == null || ny == null) return Valor.Texto("")
                return when (op) {
                    '-' -> Valor.Numero(nx - ny)
                    '*' -> Valor.Numero(nx * ny)
                    '/' -> if (ny == 0.0) Valor.Texto("") else Valor.Numero(nx / ny)
                    else -> Valor.Texto("")
                }
            }

            override fun campos() = a.campos() + b.campos()
        }

        class Negativo(val a: Nodo) : Nodo() {
            /**
             * Negates anything that parses as a number, so a field holding "5" gives -5.
             * Non-numeric input gives empty text.
             */
            override fun valor(ctx: Contexto) =
                a.valor(ctx).comoNumero()?.let { Valor.Numero(-it) } ?: Valor.Texto("")
            override fun campos() = a.campos()
        }

        class Funcion(val nombre: String, val args: List<Nodo>, val posicion: Int) : Nodo() {
            /**
             * Dispatches on the canonical name at every evaluation. A missing argument reads as
             * empty text or no number, so mayusculas() gives "". The geometric names are delegated
             * to ctx.geometrica, and a null there becomes empty text. titulo lowercases the text,
             * then capitalises the first letter of each space-separated word, so "SAN JUAN" gives
             * "San Juan". izquierda and derecha clamp negative counts to 0, so izquierda("Madrid",
             * 3) gives "Mad".
             */
            override fun valor(ctx: Contexto): Valor = when (canonica(nombre)) {
                "mayusculas" -> Valor.Texto(valorTxt(ctx, 0).uppercase())
                "minusculas" -> Valor.Texto(valorTxt(ctx, 0).lowercase())
                "titulo" -> Valor.Texto(
                    valorTxt(ctx, 0).lowercase().split(' ').joinToString(" ") { p ->
                        if (p.isNotEmpty()) p[0].titlecase() + p.substring(1) else p
                    },
                )
                "recortar" -> Valor.Texto(valorTxt(ctx, 0).trim())
                "concatenar" -> Valor.Texto(args.indices.joinToString("") { valorTxt(ctx, it) })
                "izquierda" -> Valor.Texto(valorTxt(ctx, 0).take(valorEntero(ctx, 1, 0).coerceAtLeast(0)))
                "derecha" -> Valor.Texto(valorTxt(ctx, 0).takeLast(valorEntero(ctx, 1, 0).coerceAtLeast(0)))
                "si_vacio" -> {
                    // Blank includes whitespace-only text, which also falls back to the second
                    // argument.
                    val v = valorTxt(ctx, 0)
                    Valor.Texto(if (v.isBlank()) valorTxt(ctx, 1) else v)
                }
                "redondear" -> {
                    // The decimal count is clamped to 0..10 and the result is fixed-point text
                    // with a dot, so redondear(3.14159, 2) gives "3.14". Because the result is
                    // text that parses as a number, a later + still adds it numerically.
                    val n = valorNum(ctx, 0)
                    if (n == null) Valor.Texto("")
                    else Valor.Texto(
                        String.format(
                            java.util.Locale.US,
                            "%." + valorEntero(ctx, 1, 0).coerceIn(0, 10) + "f",
                            n,
                        ),
                    )
                }
                "formato" -> {
                    val n = valorNum(ctx, 0)
                    if (n == null) {
                        Valor.Texto("")
                    } else {
                        // Uses comma grouping and exactly dec decimals. For example,
                        // formato(1234567.891, 2) gives "1,234,567.89", and without a second
                        // argument the result is "1,234,568".
                        val dec = valorEntero(ctx, 1, 0).coerceIn(0, 10)
                        val patron = if (dec == 0) "#,##0" else "#,##0." + "0".repeat(dec)
                        Valor.Texto(
                            java.text.DecimalFormat(
                                patron,
                                java.text.DecimalFormatSymbols(java.util.Locale.US),
                            ).format(n),
                        )
                    }
                }
                "area_ha", "area_m2", "longitud_m", "perimetro_m", "x", "y", "lat", "lon" ->
                    ctx.geometrica(canonica(nombre))?.let(Valor::Numero)
                        ?: Valor.Texto("")
                else -> Valor.Texto("")
            }

            /**
             * valorEntero truncates toward zero through toInt, so 2.9 gives 2. It returns defecto
             * when the argument is missing or not numeric.
             */
            private fun valorTxt(ctx: Contexto, i: Int) = args.getOrNull(i)?.valor(ctx)?.comoTexto() ?: ""
            private fun valorNum(ctx: Contexto, i: Int) = args.getOrNull(i)?.valor(ctx)?.comoNumero()
            private fun valorEntero(ctx: Contexto, i: Int, defecto: Int) =
                valorNum(ctx, i)?.toInt() ?: defecto

            override fun campos(): Set<String> = args.flatMap { it.campos() }.toSet()
        }
    }

    companion object {
        /**
         * The whole text must be consumed, otherwise ErrorDeSintaxis is thrown.
         */
        fun leer(texto: String): Expresion = Expresion(texto, Analizador(texto).todo())

        /**
         * Returns null instead of throwing when leer fails.
         */
        fun intentar(texto: String): Expresion? = runCatching { leer(texto) }.getOrNull()

        /**
         * Nombre de campo entre corchetes cuando no es «plano» (solo letras,
         * dígitos y _, sin empezar por dígito).
         */
        fun deCampo(campo: String): String =
            if (campo.all { it.isLetterOrDigit() || it == '_' } && campo.firstOrNull()?.isDigit() != true) {
                // Letters include accented ones, so "población" stays plain. Names such as "nombre
                // común" or "2020" are wrapped, giving "[nombre común]".
                campo
            } else {
                "[$campo]"
            }

        /**
         * Trims, lowercases, then decomposes and strips combining marks, so " Descripción " gives
         * "descripcion".
         */
        fun normal(s: String): String =
            Normalizer.normalize(s.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
    }

    // ---- Analizador de descenso recursivo ------------------------------

    private class Analizador(val s: String) {
        /**
         * Cursor shared by every parsing method. Each method leaves it just past what it consumed.
         */
        var i = 0

        fun todo(): Nodo {
            // Empty or whitespace-only text fails at position 0. Leftover text fails with up to 12
            // of its characters quoted.
            espacios(); if (i >= s.length) throw ErrorDeSintaxis("La expresión está vacía", 0)
            val n = suma(); espacios()
            if (i < s.length) error("Sobra «${s.substring(i).take(12)}» al final")
            return n
        }

        private fun espacios() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        /**
         * Reports the current cursor as the error position.
         */
        private fun error(msg: String): Nothing = throw ErrorDeSintaxis(msg, i)

        // suma → producto → unario → átomo. «||» concatena, igual que «&».
        private fun suma(): Nodo {
            var n = producto()
            while (true) {
                espacios()
                if (i >= s.length) break
                val c = s[i]
                when {
                    c == '+' || c == '-' || c == '&' -> {
                        i++; n = Nodo.Binario(c, n, producto())
                    }

                    c == '|' && s.startsWith("||", i) -> {
                        i += 2; n = Nodo.Binario('&', n, producto())
                    }

                    else -> break
                }
            }
            return n
        }

        /**
         * Binds tighter than suma, so 2 + 3 * 4 gives 14.
         */
        private fun producto(): Nodo {
            var n = unario()
            while (true) {
                espacios()
                if (i >= s.length) break
                val c = s[i]
                if (c == '*' || c == '/') {
                    i++; n = Nodo.Binario(c, n, unario())
                } else {
                    break
                }
            }
            return n
        }

        private fun unario(): Nodo {
            espacios()
            // Prefix minus recurses, so --5 gives 5. It binds tighter than *, so -2*3 is (-2)*3.
            return if (i < s.length && s[i] == '-') {
                i++; Nodo.Negativo(unario())
            } else {
                atomo()
            }
        }

        private fun atomo(): Nodo {
            espacios()
            if (i >= s.length) error("Falta un valor al final")
            val c = s[i]
            return when {
                c == '"' || c == '\'' || c == '“' || c == '”' -> texto()
                c == '(' -> {
                    i++; val n = suma(); espacios()
                    if (i >= s.length || s[i] != ')') error("Falta cerrar un paréntesis")
                    i++; n
                }

                c == '[' -> {
                    // The field name is everything up to the next ], trimmed, so it may contain
                    // spaces or symbols.
                    val fin = s.indexOf(']', i + 1)
                    if (fin < 0) error("Falta cerrar el corchete del campo")
                    val nombre = s.substring(i + 1, fin).trim()
                    if (nombre.isEmpty()) error("Hay un campo vacío entre corchetes")
                    i = fin + 1; Nodo.Campo(nombre)
                }

                c == '$' || c == '@' -> {
                    // Reads letters, digits and _, then normalises, so $Descripción becomes
                    // "descripcion". The error position points at the $ or @ sign.
                    i++; val ini = i
                    while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++
                    val nombre = normal(s.substring(ini, i))
                    if (nombre !in ESPECIALES) {
                        throw ErrorDeSintaxis("No existe el dato «\$${s.substring(ini, i)}»", ini - 1)
                    }
                    Nodo.Especial(nombre)
                }

                // Digits and dots are taken greedily, so "1.2.3" is read whole and then fails as a
                // badly written number. ".5" is accepted, and exponents are not.
                c.isDigit() || (c == '.' && i + 1 < s.length && s[i + 1].isDigit()) -> {
                    val ini = i
                    while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
                    Nodo.Literal(
                        Valor.Numero(
                            s.substring(ini, i).toDoubleOrNull()
                                ?: throw ErrorDeSintaxis("Número mal escrito", ini),
                        ),
                    )
                }

                c.isLetter() || c == '_' -> {
                    val ini = i
                    // Identifiers may contain dots. A ( after optional spaces makes the identifier
                    // a function call. Otherwise it is a bare field name, because specials need $
                    // or @.
                    while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_' || s[i] == '.')) i++
                    val nombre = s.substring(ini, i); espacios()
                    if (i < s.length && s[i] == '(') {
                        // Unknown functions are rejected while parsing, with the position at the
                        // start of the name.
                        if (canonica(nombre) !in FUNCIONES) {
                            throw ErrorDeSintaxis("No existe la función «$nombre»", ini)
                        }
                        i++
                        val args = mutableListOf<Nodo>()
                        espacios()
                        if (i < s.length && s[i] == ')') {
                            i++
                        } else {
                            // Each argument is a full expression, and arguments are separated by
                            // commas.
                            do {
                                args += suma(); espacios()
                                if (i < s.length && s[i] == ',') i++ else break
                            } while (true)
                            if (i >= s.length || s[i] != ')') error("Falta cerrar la función «$nombre»")
                            i++
                        }
                        Nodo.Funcion(nombre, args, ini)
                    } else {
                        Nodo.Campo(nombre)
                    }
                }

                else -> error("No se esperaba «$c»")
            }
        }

        private fun texto(): Nodo {
            // “ closes with ”, and any other opening quote closes with itself. The loop also lets
            // ” close a text opened with a straight double quote.
            val cierre = when (s[i]) {
                '“' -> '”'
                else -> s[i]
            }
            val ini = i; i++
            val sb = StringBuilder()
            while (i < s.length && s[i] != cierre && !(cierre == '"' && s[i] == '”')) {
                // \n becomes a newline, and any other escaped character is kept literally, so \"
                // keeps a quote inside the text.
                if (s[i] == '\\' && i + 1 < s.length) {
                    i++; sb.append(if (s[i] == 'n') '\n' else s[i])
                } else {
                    sb.append(s[i])
                }
                i++
            }
            // Unterminated text fails at the position of its opening quote.
            if (i >= s.length) throw ErrorDeSintaxis("Falta cerrar las comillas del texto", ini)
            i++
            return Nodo.Literal(Valor.Texto(sb.toString()))
        }
    }
}
