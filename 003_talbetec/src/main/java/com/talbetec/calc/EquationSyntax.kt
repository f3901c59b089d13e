/*
 * Turns a volume equation typed by a user into the canonical string passed to CensoEngine, or into
 * a worded error. normalizar runs a fixed pipeline: symbol unification on raw text, tokenising,
 * identifier translation, implicit multiplication, then parenthesis and operator checks. A failure
 * at any stage returns at once with canonica null. Corrections are collected in one notas list
 * shared by the stages and returned with the result. validarVolumen builds on normalizar and also
 * requires a diameter and a finite positive value for three sample trees.
 */
package com.talbetec.calc

/**
 * Lee la ecuación de volumen que escribe el usuario y la deja en la notación
 * canónica que entiende [CensoEngine]: unifica símbolos, traduce los alias del
 * diámetro y de la altura, añade la multiplicación implícita y revisa
 * paréntesis y operadores, con mensajes de error en palabras.
 */
object EquationSyntax {

    /**
     * Resultado de leer lo que el usuario escribió.
     *
     * @property canonica expresión reescrita en la notación que entiende el motor.
     * @property error qué falta o sobra y sobre qué; `null` si es válida.
     * @property notas correcciones aplicadas al leer la entrada.
     */
    data class Resultado(
        val canonica: String?,
        val error: String?,
        val notas: List<String> = emptyList()
    ) {
        /**
         * The result is valid exactly when a canonical string exists; every error path leaves
         * canonica null.
         */
        val valida: Boolean get() = canonica != null
    }

    // Identificadores conocidos, ya escritos en la notación del motor.
    private const val DIAMETRO = "D"
    private const val ALTURA = "H"

    /**
     * Matched after uppercasing and removing underscores, so «dap», «Dap» and «D_A_P» all arrive
     * here as DAP.
     */
    private val ALIAS_DIAMETRO = setOf(
        "D", "DAP", "DBH", "DN", "D13", "D130", "DIAMETRO", "DIAMETER", "DIAM", "CAP"
    )
    private val ALIAS_ALTURA = setOf(
        "H", "HT", "HTOT", "ALTURA", "ALT", "HEIGHT", "ALTURATOTAL", "HTOTAL"
    )
    /**
     * Keys are normalised spellings and values are the function names emitted, so LOG10 and LOG
     * produce the same text; LOG10 arrives whole because the tokenizer keeps digits that follow a
     * letter.
     */
    private val FUNCIONES = mapOf(
        "LN" to "LN", "LOG" to "LOG", "LOG10" to "LOG",
        "EXP" to "EXP",
        "SQRT" to "SQRT", "RAIZ" to "SQRT", "RAIZCUADRADA" to "SQRT"
    )
    private val CONSTANTES = setOf("PI")

    private const val AVISO_CAP =
        "Interpretamos «CAP» como diámetro. Si tu ecuación usa circunferencia, conviértela antes: D = CAP / π."

    // ──────────────────────────────────── API pública

    /**
     * Lee lo que el usuario escribió y lo deja en la notación canónica.
     * No pregunta si la ecuación conviene; solo si tiene sentido.
     */
    fun normalizar(entrada: String): Resultado {
        val texto = entrada.trim()
        // Blank input is rejected before any work.
        if (texto.isBlank()) return Resultado(null, "Escribe la ecuación de volumen.")

        val notas = mutableListOf<String>()
        val unificado = unificarSimbolos(texto, notas)

        // A null token list means an unrecognised character; the message is built from the unified
        // text, so characters rewritten there are never the ones reported.
        val tokens = tokenizar(unificado)
            ?: return Resultado(null, mensajeDeSimboloRaro(unificado))

        val traducidos = tokens.map { token ->
            if (token is Token.Identificador) {
                // This return is non-local: map is inline, so the first unknown identifier ends
                // normalizar itself with the error.
                traducirIdentificador(token, notas)
                    ?: return Resultado(null, mensajeDeVariable(token.texto))
            } else token
        }

        val conMultiplicacion = insertarMultiplicacionImplicita(traducidos, notas)

        // Operator checks run only when parentheses balance, so only the first problem found is
        // reported.
        val error = revisarParentesis(conMultiplicacion)
            ?: revisarOperadores(conMultiplicacion)
        if (error != null) return Resultado(null, error)

        // Tokens are joined with no separators, e.g. «2,5 dap²·h» becomes «2.5*D^2*H».
        return Resultado(conMultiplicacion.joinToString("") { it.salida() }, null, notas)
    }

    /**
     * Todo lo de [normalizar] más que la ecuación se pueda calcular y dé un
     * volumen positivo. Se prueba con tres árboles de tamaño creciente.
     */
    fun validarVolumen(entrada: String): Resultado {
        val base = normalizar(entrada)
        val canonica = base.canonica ?: return base

        // The canonical text holds only D, H, PI and function names, so a standalone D is the
        // diameter; word boundaries stop it matching inside another name.
        if (!Regex("\\bD\\b").containsMatchIn(canonica)) {
            return base.copy(
                canonica = null,
                error = "La ecuación debe incluir el diámetro. Escríbelo como D, DAP o DBH."
            )
        }

        // Going by the messages below, diameters are in centimetres and heights in metres; the
        // loop stops at the first tree that fails.
        for ((d, h) in listOf(10.0 to 8.0, 25.0 to 18.0, 45.0 to 30.0)) {
            // runCatching turns any exception from the engine into a failed result, so it is
            // reported instead of propagating.
            val evaluado = runCatching { CensoEngine.evalFormulaEstricta(canonica, d, h) }
            val valor = evaluado.getOrNull()
            // Null covers a thrown failure; NaN and infinite values are rejected in the same way.
            if (valor == null || valor.isNaN() || valor.isInfinite()) {
                // Si el fallo trae un mensaje, se muestra como causa.
                val motivo = evaluado.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                val detalle = if (motivo != null) ": $motivo." else ". Revisa los paréntesis, las divisiones y los exponentes."
                return base.copy(
                    canonica = null,
                    error = "La ecuación no se pudo calcular con D = ${d.toInt()} cm y H = ${h.toInt()} m$detalle"
                )
            }
            // Zero is rejected as well as negative values; the message shows the value with four
            // decimals.
            if (valor <= 0.0) {
                return base.copy(
                    canonica = null,
                    error = "La ecuación da un volumen de ${"%.4f".format(valor)} m³ para un árbol de D = ${d.toInt()} cm y H = ${h.toInt()} m. " +
                        "Revisa los coeficientes y sus potencias de diez."
                )
            }
        }
        return base
    }

    // ─────────────────────────────── símbolos y espacios

    private fun unificarSimbolos(texto: String, notas: MutableList<String>): String {
        // Typographic multiplication, division and dash characters become ASCII operators, and
        // non-breaking spaces become plain spaces, so the tokenizer only needs ASCII symbols.
        var s = texto
            .replace('×', '*').replace('⋅', '*').replace('·', '*').replace('∙', '*')
            .replace('÷', '/')
            .replace('−', '-').replace('–', '-').replace('—', '-')
            .replace('\u00A0', ' ')
            .replace("π", "PI").replace("Π", "PI")

        val potencias = mapOf(
            '²' to "^2", '³' to "^3",
            '⁰' to "^0", '¹' to "^1", '⁴' to "^4", '⁵' to "^5",
            '⁶' to "^6", '⁷' to "^7", '⁸' to "^8", '⁹' to "^9"
        )

        // Each superscript becomes «^» plus one digit, e.g. «D²H» → «D^2H»; the note is added once
        // however many appear.
        if (s.any { it in potencias }) {
            notas += "Los exponentes en superíndice se leyeron como potencias."
            potencias.forEach { (simbolo, reemplazo) -> s = s.replace(simbolo.toString(), reemplazo) }
        }
        // Runs after the superscripts, so «D**2» and «D²» both end as «D^2».
        if (s.contains("**")) {
            notas += "«**» se interpretó como potencia (^)."
            s = s.replace("**", "^")
        }
        // Coma decimal entre cifras: 2,5 se lee como 2.5.
        val sinComa = s.replace(Regex("(?<=\\d),(?=\\d)"), ".")
        // Only commas with a digit on both sides change; «2, 5» keeps its comma and later fails
        // tokenising.
        if (sinComa != s) {
            notas += "La coma decimal se leyó como punto."
            s = sinComa
        }
        return s
    }

    // ─────────────────────────────────────── tokenizador

    private sealed interface Token {
        /**
         * Each token renders back to text through salida, which is how the canonical string is
         * rebuilt.
         */
        fun salida(): String
        data class Numero(val texto: String) : Token { override fun salida() = texto }
        data class Identificador(val texto: String) : Token { override fun salida() = texto }
        /**
         * esFuncion separates LN, LOG, EXP and SQRT from D, H and PI; only non-function symbols
         * can end an operand for implicit multiplication.
         */
        data class Simbolo(val texto: String, val esFuncion: Boolean) : Token { override fun salida() = texto }
        data class Operador(val caracter: Char) : Token { override fun salida() = caracter.toString() }
        /**
         * Every bracket kind collapses into this, so «[» and «{» print as «(» and any opener pairs
         * with any closer.
         */
        data class Parentesis(val abre: Boolean) : Token { override fun salida() = if (abre) "(" else ")" }
    }

    private fun tokenizar(texto: String): List<Token>? {
        val tokens = mutableListOf<Token>()
        var i = 0
        // A single left-to-right scan in which the matching branch advances i; any unmatched
        // character aborts with null.
        while (i < texto.length) {
            val c = texto[i]
            when {
                c.isWhitespace() -> i++
                c.isDigit() || (c == '.' && i + 1 < texto.length && texto[i + 1].isDigit()) -> {
                    val inicio = i
                    var digitos = 0
                    while (i < texto.length && texto[i].isDigit()) { i++; digitos++ }
                    if (i < texto.length && texto[i] == '.') {
                        i++
                        while (i < texto.length && texto[i].isDigit()) { i++; digitos++ }
                    }
                    if (digitos > 0 && i < texto.length && (texto[i] == 'e' || texto[i] == 'E')) {
                        val posicionDeLaE = i
                        i++
                        if (i < texto.length && (texto[i] == '+' || texto[i] == '-')) i++
                        val inicioExponente = i
                        while (i < texto.length && texto[i].isDigit()) i++
                        // 3e sin cifras: no es notación científica; no lo tragamos pegado al número.
                        if (i == inicioExponente) i = posicionDeLaE
                    }
                    // «1.2e-3» stays one number, but in «3e» the scan backs up to the e, leaving
                    // «3» here and «e» as an identifier that is later rejected as unknown.
                    tokens += Token.Numero(texto.substring(inicio, i))
                }
                c.isLetter() || c == '_' -> {
                    val inicio = i
                    // Identifiers run over letters, digits and underscores, so «D13» stays whole,
                    // while «2D» splits into a number and «D».
                    while (i < texto.length && (texto[i].isLetterOrDigit() || texto[i] == '_')) i++
                    tokens += Token.Identificador(texto.substring(inicio, i))
                }
                c in "+-*/^" -> { tokens += Token.Operador(c); i++ }
                c == '(' || c == '[' || c == '{' -> { tokens += Token.Parentesis(true); i++ }
                c == ')' || c == ']' || c == '}' -> { tokens += Token.Parentesis(false); i++ }
                else -> return null
            }
        }
        return tokens
    }

    private fun traducirIdentificador(
        token: Token.Identificador,
        notas: MutableList<String>
    ): Token? {
        // E.g. «Alt_ura» → ALTURA; the lookup order is functions, constant, diameter aliases,
        // height aliases, then X.
        val id = token.texto.uppercase().replace("_", "")
        FUNCIONES[id]?.let { return Token.Simbolo(it, esFuncion = true) }
        if (id in CONSTANTES) return Token.Simbolo("PI", esFuncion = false)
        if (id in ALIAS_DIAMETRO) {
            // CAP suele ser circunferencia: se acepta como diámetro, pero se avisa.
            if (id == "CAP") notas += AVISO_CAP
            // This note is skipped for plain D, so «d» adds no note while «CAP» adds two.
            if (id != DIAMETRO) notas += "«${token.texto}» se interpretó como el diámetro (D)."
            return Token.Simbolo(DIAMETRO, esFuncion = false)
        }
        if (id in ALIAS_ALTURA) {
            if (id != ALTURA) notas += "«${token.texto}» se interpretó como la altura (H)."
            return Token.Simbolo(ALTURA, esFuncion = false)
        }
        // The translated list can therefore gain an operator token, e.g. «2 X D» → «2*D».
        if (id == "X") return Token.Operador('*')   // «2 X D» se lee como multiplicación
        // Cualquier otra palabra es una variable desconocida.
        return null
    }

    private fun insertarMultiplicacionImplicita(
        tokens: List<Token>,
        notas: MutableList<String>
    ): List<Token> {
        val salida = mutableListOf<Token>()
        var insertadas = 0
        // The previous token is read from the input list, so inserted operators never count as a
        // neighbour.
        tokens.forEachIndexed { i, token ->
            val anterior = tokens.getOrNull(i - 1)
            // Termina un operando: número, «)» o variable/constante.
            val terminaOperando = anterior is Token.Numero
                || (anterior is Token.Parentesis && !anterior.abre)
                || (anterior is Token.Simbolo && !anterior.esFuncion)
            // Empieza un operando: número, «(» o símbolo (también funciones).
            val empiezaOperando = when (token) {
                is Token.Numero -> anterior !is Token.Numero   // dos números seguidos no se multiplican
                is Token.Parentesis -> token.abre
                is Token.Simbolo -> true
                else -> false
            }
            // E.g. «2 D (H)» → «2*D*(H)»; «LN(D)» gets nothing before «(» because a function does
            // not end an operand, while «2 LN(D)» → «2*LN(D)».
            if (terminaOperando && empiezaOperando) {
                salida += Token.Operador('*')
                insertadas++
            }
            salida += token
        }
        if (insertadas > 0) notas += "Se añadió el signo de multiplicar donde estaba implícito."
        return salida
    }

    private fun revisarParentesis(tokens: List<Token>): String? {
        // Running depth; going below zero is reported at once, e.g. «(D))» fails on its third
        // bracket.
        var abiertos = 0
        tokens.forEach { t ->
            if (t is Token.Parentesis) {
                if (t.abre) abiertos++ else abiertos--
                if (abiertos < 0) return "Sobra un paréntesis de cierre «)»."
            }
        }
        // The remaining depth is the number of unclosed brackets, with singular and plural
        // wording.
        return when {
            abiertos == 1 -> "Falta un paréntesis de cierre «)»."
            abiertos > 1 -> "Faltan $abiertos paréntesis de cierre «)»."
            else -> null
        }
    }

    private fun revisarOperadores(tokens: List<Token>): String? {
        // An empty token list gets the same message as blank input.
        if (tokens.isEmpty()) return "Escribe la ecuación de volumen."
        val ultimo = tokens.last()
        // Checked before the loop, so «D*H^» reports the trailing «^».
        if (ultimo is Token.Operador) {
            return "La ecuación termina en «${ultimo.caracter}»; falta el valor que va después."
        }
        // Adjacent numbers reach this check because implicit multiplication skips them, e.g. «2 3»
        // is reported before «3».
        tokens.forEachIndexed { i, token ->
            if (token is Token.Numero && tokens.getOrNull(i - 1) is Token.Numero) {
                return "Hay dos números seguidos sin operador entre ellos, antes de «${token.texto}»."
            }
            if (token is Token.Operador) {
                val anterior = tokens.getOrNull(i - 1)
                // Plus and minus may stand without a left operand, so «-D», «(-H)» and «D^-2»
                // pass, while «*D» or «(/H)» fail.
                val esUnario = token.caracter == '-' || token.caracter == '+'
                val faltaIzquierda = anterior == null ||
                    anterior is Token.Operador ||
                    (anterior is Token.Parentesis && anterior.abre)
                if (faltaIzquierda && !esUnario) {
                    return "El operador «${token.caracter}» no tiene un valor a su izquierda."
                }
            }
        }
        return null
    }

    // ──────────────────────────────────────── mensajes

    private fun mensajeDeVariable(texto: String): String =
        "No reconocemos «$texto». BelleNo entiende el diámetro como " +
            "D, DAP o DBH; la altura como H, HT o ALTURA; y las funciones LN, LOG, EXP y SQRT."

    private fun mensajeDeSimboloRaro(texto: String): String {
        // Picks the first character that is not a letter or digit and is not in the listed
        // operators, brackets, dot, underscore and whitespace. When there is none, as with a stray
        // dot in «.H», the generic message is used.
        val raro = texto.firstOrNull { !it.isLetterOrDigit() && it !in "0123456789.+-*/^()[]{} \t_" }
        return if (raro != null) {
            "El símbolo «$raro» no forma parte de una ecuación. " +
                "Puedes usar + - * / ^ y paréntesis."
        } else {
            "No se pudo interpretar la ecuación."
        }
    }
}
