package com.talbetec.data.claude

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sqrt

/**
 * Fórmulas de una fila para las recetas.
 *
 * Cada columna calculada es una fórmula escrita por el usuario que se evalúa
 * una vez por fila.
 *
 * Gramática de las fórmulas:
 *
 *   OR  ->  AND  ->  COMPARACIÓN  ->  CONCATENACIÓN (&)  ->  SUMA  ->  PRODUCTO
 *   potencia (^)  ->  unario (-, no)  ->  átomo
 *
 * Las referencias a columnas son palabras sueltas. Los datos de las celdas se
 * leen como número con punto o coma decimal indistintamente.
 */
class ExpresionDeReceta private constructor(
    private val raiz: Nodo,
    /** El texto original de la fórmula, tal cual lo escribió el usuario. */
    val texto: String,
) {

    /** Nombres de columna que usa la fórmula, sin repetir, en orden de aparición. */
    val columnas: Set<String> by lazy {
        // Insertion order keeps the first appearance of each column.
        val c = LinkedHashSet<String>()
        raiz.columnas(c)
        c
    }

    /**
     * Calcula la fórmula sobre una fila. [fila] devuelve el dato de cada columna
     * por su nombre.
     *
     * Los fallos típicos de dato —dividir por cero, ln de un número negativo,
     * raíz de negativo, pot() con resultado infinito— devuelven **null** en vez
     * de lanzar.
     */
    fun evaluar(fila: (String) -> Any?): Any? = raiz.valor(fila)

    // ========================================================================
    // Compilación (recursiva por niveles).
    // Cada nivel: salta espacios, prueba su palabra/símbolo y si no lo encuentra RETROCEDE.
    // ========================================================================

    companion object {
        /** Largo máximo de una fórmula, en caracteres. */
        const val LARGO_MAXIMO = 1000

        /** Tope de anidamiento de la fórmula. */
        private const val PROFUNDIDAD_MAXIMA = 60

        /**
         * Funciones disponibles y su número de argumentos esperado.
         * Todas trabajan sobre una sola fila.
         */
        val FUNCIONES: Map<String, IntRange> = mapOf(
            "ln" to 1..1, "log" to 1..1, "exp" to 1..1,
            "raiz" to 1..1, "sqrt" to 1..1, "abs" to 1..1,
            "min" to 2..8, "max" to 2..8, "pot" to 2..2,
            "redondear" to 1..2, "techo" to 1..1, "piso" to 1..1,
            "si" to 3..3, "vacio" to 1..1, "texto" to 1..1,
            "numero" to 1..1, "contiene" to 2..2, "mayusculas" to 1..1,
        )

        /** Traduce [texto] a una fórmula evaluable. Lanza ArgumentoInvalido si no se entiende. */
        fun compilar(texto: String): ExpresionDeReceta {
            if (texto.isBlank()) throw ArgumentoInvalido("Fórmula vacía")
            if (texto.length > LARGO_MAXIMO) throw ArgumentoInvalido("La fórmula supera 1000 caracteres")
            val p = Lector(texto)
            val raiz = p.expresion(0)
            p.saltar()
            // Leftover text, such as an unmatched ")", is rejected rather than ignored.
            if (!p.fin()) throw ArgumentoInvalido("Sobra texto en la fórmula cerca de «${p.resto()}»")
            return ExpresionDeReceta(raiz, texto)
        }

        /** Convierte un dato crudo a número (coma decimal incluida), o null si no lo es. */
        fun comoNumero(v: Any?): Double? = when (v) {
            null -> null
            is Number -> v.toDouble().takeIf { it.isFinite() }
            is Boolean -> if (v) 1.0 else 0.0
            is String -> v.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
            else -> null
        }

        /** Verdad/falso de un dato: 0, "", null y falso son falso; el resto, verdad. */
        fun esVerdad(v: Any?): Boolean = when (v) {
            null -> false
            is Boolean -> v
            is Number -> v.toDouble() != 0.0 && !v.toDouble().isNaN()
            is String -> v.isNotBlank()
            else -> true
        }
    }

    // ========================================================================
    // Árbol de la fórmula
    // ========================================================================

    private sealed class Nodo {
        abstract fun valor(fila: (String) -> Any?): Any?
        open fun columnas(destino: MutableSet<String>) {}

        /** Un literal: número, texto entre comillas, verdadero/falso, pi o nulo. */
        class Constante(val v: Any?) : Nodo() {
            override fun valor(fila: (String) -> Any?): Any? = v
        }

        /** Una columna: la palabra suelta que la nombra. */
        class Columna(val nombre: String) : Nodo() {
            override fun valor(fila: (String) -> Any?): Any? = fila(nombre)
            override fun columnas(destino: MutableSet<String>) { destino += nombre }
        }

        class Unario(val op: String, val a: Nodo) : Nodo() {
            override fun valor(fila: (String) -> Any?): Any? = when (op) {
                "-" -> comoNumero(a.valor(fila))?.let { -it }
                "no" -> !esVerdad(a.valor(fila))
                else -> null
            }
            override fun columnas(destino: MutableSet<String>) = a.columnas(destino)
        }

        class Binario(val op: String, val a: Nodo, val b: Nodo) : Nodo() {
            override fun valor(fila: (String) -> Any?): Any? {
                // y/o se evalúan con atajo: si el primer operando ya decide, el
                // segundo ni se toca.
                if (op == "y") return esVerdad(a.valor(fila)) && esVerdad(b.valor(fila))
                if (op == "o") return esVerdad(a.valor(fila)) || esVerdad(b.valor(fila))
                val x = a.valor(fila)
                val y = b.valor(fila)
                return when (op) {
                    "&" -> if (x == null && y == null) null else
                        (x?.let { texto(it) } ?: "") + (y?.let { texto(it) } ?: "")
                    "==", "!=" -> {
                        val igual = when {
                            // Null equals only null.
                            x == null || y == null -> x == null && y == null
                            // Values compare as numbers unless both sides are text: 1 == "1.0" is
                            // true, but "1" == "1.0" compares as trimmed, case-insensitive text
                            // and is false.
                            comoNumero(x) != null && comoNumero(y) != null &&
                                !(x is String && y is String) ->
                                comoNumero(x) == comoNumero(y)
                            else -> texto(x).trim().equals(texto(y).trim(), ignoreCase = true)
                        }
                        if (op == "==") igual else !igual
                    }
                    else -> {
                        // A non-numeric operand makes a comparison false but an arithmetic result
                        // null: "abc" < 5 is false, "abc" + 5 is null.
                        val p = comoNumero(x) ?: return if (op in COMPARACIONES) false else null
                        val q = comoNumero(y) ?: return if (op in COMPARACIONES) false else null
                        val r = when (op) {
                            "+" -> p + q
                            "-" -> p - q
                            "*" -> p * q
                            "/" -> if (q == 0.0) return null else p / q
                            "%" -> if (q == 0.0) return null else p % q
                            "^" -> p.pow(q)
                            "<" -> return p < q
                            ">" -> return p > q
                            "<=" -> return p <= q
                            ">=" -> return p >= q
                            else -> return null
                        }
                        // Infinite or NaN results, such as 0 ^ -1, become null.
                        if (r.isFinite()) r else null
                    }
                }
            }
            override fun columnas(destino: MutableSet<String>) {
                a.columnas(destino); b.columnas(destino)
            }
        }

        class Funcion(val nombre: String, val args: List<Nodo>) : Nodo() {
            override fun valor(fila: (String) -> Any?): Any? {
                // «si» no evalúa la rama que no se toma.
                if (nombre == "si") {
                    return if (esVerdad(args[0].valor(fila))) args[1].valor(fila)
                    else args[2].valor(fila)
                }
                // Every argument is evaluated before dispatch. Only «si» above avoids that.
                val v = args.map { it.valor(fila) }
                // Funciones que no necesitan números primero.
                when (nombre) {
                    "vacio" -> return v[0] == null || (v[0] is String && (v[0] as String).isBlank())
                    "texto" -> return v[0]?.let { texto(it) }
                    "mayusculas" -> return v[0]?.let { texto(it).uppercase() }
                    "contiene" -> return if (v[0] == null || v[1] == null) false
                        else texto(v[0]!!).contains(texto(v[1]!!), ignoreCase = true)
                    "numero" -> return comoNumero(v[0])
                }
                // Any argument that is not a number makes the whole call null. The return leaves
                // valor, not just the lambda.
                val x = v.map { comoNumero(it) ?: return null }
                val r = when (nombre) {
                    "abs" -> abs(x[0])
                    "raiz", "sqrt" -> if (x[0] < 0) return null else sqrt(x[0])
                    "min" -> x.min()
                    "max" -> x.max()
                    "pot" -> x[0].pow(x[1])
                    "exp" -> exp(x[0])
                    "ln" -> if (x[0] <= 0) return null else ln(x[0])
                    "log" -> if (x[0] <= 0) return null else kotlin.math.log10(x[0])
                    "techo" -> ceil(x[0])
                    "piso" -> floor(x[0])
                    "redondear" -> {
                        // The second argument is truncated to an integer and kept within 0..10, so
                        // negative places mean 0. For example, redondear(3.14159; 2) =
                        // round(314.159) / 100 = 3.14. round() sends exact halves to the even
                        // neighbour.
                        val d = (x.getOrNull(1) ?: 0.0).toInt().coerceIn(0, 10)
                        val f = 10.0.pow(d)
                        round(x[0] * f) / f
                    }
                    else -> return null
                }
                return if (r.isFinite()) r else null
            }
            override fun columnas(destino: MutableSet<String>) = args.forEach { it.columnas(destino) }
        }

        companion object {
            val COMPARACIONES = setOf("<", "<=", ">", ">=")

            /** Texto mostrable de un dato. */
            fun texto(v: Any): String = when (v) {
                is Double -> TablaCompacta.numero(v)
                is Boolean -> if (v) "verdadero" else "falso"
                else -> v.toString()
            }
        }
    }

    // ========================================================================
    // Lector de expresiones (descenso recursivo por niveles de precedencia)
    // ========================================================================

    private class Lector(val s: String) {
        var i = 0
        var profundidad = 0

        fun fin(): Boolean = i >= s.length
        fun resto(): String = s.substring(i).take(15)
        fun saltar() { while (i < s.length && s[i].isWhitespace()) i++ }

        /** ¿Hay una palabra suelta aquí (no parte de un nombre más largo)? */
        fun palabra(p: String): Boolean {
            saltar()
            if (!s.startsWith(p, i, ignoreCase = true)) return false
            val f = i + p.length
            // This boundary check keeps "o" from matching the start of a column such as "orden".
            if (f < s.length && (s[f].isLetterOrDigit() || s[f] == '_')) return false
            i = f
            return true
        }

        /** Primer símbolo que case (lo más largo primero: <= antes que <). */
        fun simbolo(vararg ops: String): String? {
            saltar()
            for (o in ops.sortedByDescending { it.length }) {
                if (s.startsWith(o, i)) { i += o.length; return o }
            }
            return null
        }

        // Niveles de precedencia, de menor a mayor.
        // NOTA: & es CONCATENAR (no Y lógico).
        private val niveles = listOf<(Lector) -> String?>(
            { if (it.palabra("o")) "o" else it.simbolo("||")?.let { "o" } },
            { if (it.palabra("y")) "y" else if (it.simbolo("&&") != null) "y" else null },
            { it.simbolo("<=", ">=", "==", "!=", "<>", "<", ">", "=")?.let {
                // "=" and "<>" are normalized so that Binario only handles "==" and "!=".
                when (it) { "=" -> "=="; "<>" -> "!="; else -> it } } },
            { l -> l.simbolo("&")?.takeIf { l.s.getOrNull(l.i) != '&' } },
            { it.simbolo("+", "-") },
            { it.simbolo("*", "/", "%") },
        )

        fun expresion(nivel: Int): Nodo {
            if (nivel == niveles.size) return potencia()
            // Operators on one level associate to the left: 10 - 4 - 3 = (10 - 4) - 3 = 3.
            var izq = expresion(nivel + 1)
            while (true) {
                val pos = i
                // Any level matcher may already have moved i past spaces or past a rejected
                // symbol, so the position is restored before returning the operand, and the
                // caller's level retries from the same spot.
                val op = niveles[nivel](this) ?: run { i = pos; return izq }
                izq = Nodo.Binario(op, izq, expresion(nivel + 1))
            }
        }

        /** La potencia es derecha-asociativa (2^3^2 = 2^9); el signo de la base se aplica antes. */
        private fun potencia(): Nodo {
            val base = unario()
            // The base comes from unario(), so -2^2 reads as (-2)^2 = 4. The recursive call makes
            // 2^3^2 = 2^9 = 512.
            return if (simbolo("^") != null) Nodo.Binario("^", base, potencia()) else base
        }

        private fun unario(): Nodo {
            // Depth counts only the current chain of prefix signs and nested atoms, and every
            // parenthesis passes through here. The finally block undoes the increment, so sibling
            // terms do not add up. This bounds recursion on deeply nested input.
            if (++profundidad > PROFUNDIDAD_MAXIMA)
                throw ArgumentoInvalido("La fórmula anida demasiados niveles")
            try {
                if (simbolo("-") != null) return Nodo.Unario("-", unario())
                if (simbolo("+") != null) return unario()
                if (simbolo("!") != null || palabra("no")) return Nodo.Unario("no", unario())
                return atomo()
            } finally { profundidad-- }
        }

        /** Un literal, un nombre (columna o función) o una expresión entre paréntesis. */
        private fun atomo(): Nodo {
            saltar()
            if (fin()) throw ArgumentoInvalido("La fórmula termina antes de tiempo")
            val c = s[i]
            when {
                c == '(' -> {
                    i++
                    val dentro = expresion(0)
                    if (simbolo(")") == null) throw ArgumentoInvalido("Falta cerrar un paréntesis")
                    return dentro
                }
                c == '"' || c == '\'' -> {
                    // There are no escapes: the text ends at the next quote of the same kind, so
                    // the other kind may appear inside.
                    val fin = s.indexOf(c, i + 1)
                    if (fin < 0) throw ArgumentoInvalido("Falta cerrar un texto entre comillas")
                    val t = s.substring(i + 1, fin)
                    i = fin + 1
                    return Nodo.Constante(t)
                }
                c.isDigit() || (c == '.') -> {
                    val ini = i
                    // Several dots are scanned together, so "1.2.3" fails below as a malformed
                    // number rather than being split.
                    while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
                    // Notación científica: 1e3, 2.5E-4.
                    if (i < s.length && (s[i] == 'e' || s[i] == 'E') &&
                        (s.getOrNull(i + 1)?.isDigit() == true ||
                            (s.getOrNull(i + 1) in listOf('+', '-') &&
                                s.getOrNull(i + 2)?.isDigit() == true))) {
                        // This skips the "e" plus either the first exponent digit or its sign. The
                        // loop then reads the remaining digits.
                        i += 2
                        while (i < s.length && s[i].isDigit()) i++
                    }
                    val n = s.substring(ini, i).toDoubleOrNull()
                        ?: throw ArgumentoInvalido("Número mal escrito: ${s.substring(ini, i)}")
                    return Nodo.Constante(n)
                }
                c.isLetter() || c == '_' -> {
                    val ini = i
                    while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++
                    val nombre = s.substring(ini, i)
                    val baja = nombre.lowercase()
                    saltar()
                    // Spaces are skipped first, so "ln (x)" is still a call.
                    if (i < s.length && s[i] == '(') {
                        val arg = FUNCIONES[baja]
                            ?: throw ArgumentoInvalido(
                                "Función desconocida: $nombre. Admitidas: ${FUNCIONES.keys.joinToString()}")
                        i++
                        val args = ArrayList<Nodo>()
                        // Empty parentheses leave zero arguments, which no entry in FUNCIONES
                        // allows.
                        if (simbolo(")") == null) {    // f() sin argumentos = error de su recuento
                            // Arguments may be separated by "," or ";".
                            do { args += expresion(0) } while (simbolo(",", ";") != null)
                            if (simbolo(")") == null) throw ArgumentoInvalido("Falta cerrar los argumentos de $nombre")
                        }
                        if (args.size !in arg) throw ArgumentoInvalido(
                            "$nombre lleva ${arg.first}${if (arg.last != arg.first) "–${arg.last}" else ""} argumentos")
                        return Nodo.Funcion(baja, args)
                    }
                    // Sin paréntesis: los intrínsecos; si no, es una columna.
                    return when (baja) {
                        "verdadero" -> Nodo.Constante(true)
                        "falso" -> Nodo.Constante(false)
                        "pi" -> Nodo.Constante(Math.PI)
                        "nulo", "vacio" -> Nodo.Constante(null)
                        else -> Nodo.Columna(nombre)
                    }
                }
                else -> throw ArgumentoInvalido("Carácter inesperado en la fórmula: «$c»")
            }
        }
    }
}
