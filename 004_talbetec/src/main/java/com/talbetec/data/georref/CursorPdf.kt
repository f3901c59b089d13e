/*
 * Parses PDF syntax on demand from an OrigenDeBytes, so a file can be scanned without being loaded
 * whole into memory. byteEn is the only path to the source, and it keeps one block of up to 16 KB
 * in a cache. The other methods read and move the shared, mutable posicion. leerObjeto dispatches
 * on the first significant byte to the private readers for names, literal strings, hex strings,
 * numbers, arrays and dictionaries. It recurses into arrays and dictionaries, and when a LectorPdf
 * is passed it backtracks to recognise "n g R" references.
 */
package com.talbetec.data.georref

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Escaneado y parseo de un PDF sin cargarlo entero a memoria: el cursor lee de [OrigenDeBytes]
 * en bloques de 16 KB y mantiene el último bloque leído en caché.
 *
 * No es apto para recorridos concurrentes: la posición y el bloque son estado mutable del cursor.
 */
class CursorPdf(
    private val origen: OrigenDeBytes,
    var posicion: Long,
) {
    /**
     * Cache of the most recent read from origen; a fetch loads from the requested position up to
     * this size.
     */
    private val bloque = ByteArray(16 * 1024)
    /**
     * -1 together with largoBloque 0 makes the cached range empty, so the first byteEn call always
     * loads a block.
     */
    private var inicioBloque = -1L
    private var largoBloque = 0

    /**
     * Returns the byte at p as 0..255, or -1 outside the source or on a failed read. A miss
     * reloads starting exactly at p: with a block at 0 of 16384 bytes, asking for 20000 loads from
     * 20000.
     */
    fun byteEn(p: Long): Int {
        if (p < 0 || p >= origen.longitud) return -1
        if (p !in inicioBloque until inicioBloque + largoBloque) {
            inicioBloque = p
            largoBloque = origen.leer(p, bloque, 0, bloque.size)
            // largoBloque stays at zero or below, so the range remains empty and the next call
            // tries to read again.
            if (largoBloque <= 0) return -1
        }
        // Masking turns signed bytes such as -1 into 255, which keeps -1 free to mean end of data.
        return bloque[(p - inicioBloque).toInt()].toInt() and 0xFF
    }

    fun mirar(): Int = byteEn(posicion)

    /**
     * Skips whitespace and % comments. A comment stops before its CR or LF, and the next pass
     * consumes that byte as whitespace.
     */
    fun saltarBlancos() {
        while (true) {
            val c = mirar()
            if (c < 0) return
            if (esBlanco(c)) {
                posicion++
                continue
            }
            if (c == '%'.code) { // comentario: hasta el fin de línea
                while (true) {
                    val d = mirar()
                    if (d < 0 || d == 0x0A || d == 0x0D) break
                    posicion++
                }
                continue
            }
            return
        }
    }

    /** ¿Lo que sigue en la posición actual es exactamente [palabra], con límite después? */
    fun palabraSiguienteEs(palabra: String): Boolean {
        // Only inspects bytes and never moves posicion. Each character code is compared to one
        // byte, so only single-byte characters can match.
        for (i in palabra.indices) if (byteEn(posicion + i) != palabra[i].code) return false
        val tras = byteEn(posicion + palabra.length)
        return tras < 0 || esBlanco(tras) || esDelimitador(tras)
    }

    /** Salta blancos y lee una palabra regular, deteniéndose en un blanco o delimitador. */
    fun leerPalabra(): String {
        saltarBlancos()
        val sb = StringBuilder()
        while (true) {
            val c = mirar()
            // The word stops at whitespace or a delimiter, so "true]" yields "true" and leaves the
            // ']' for the caller.
            if (c < 0 || esBlanco(c) || esDelimitador(c)) break
            sb.append(c.toChar())
            posicion++
            if (sb.length > 256) break // palabra patológica: cortar
        }
        return sb.toString()
    }

    /** Lee UN objeto COS en la posición actual (saltando blancos). Con [lector] se reconocen referencias "n g R". */
    fun leerObjeto(lector: LectorPdf?, profundidad: Int = 0): ObjetoPdf {
        // Each nested array or dictionary level adds one, so content nested more than 64 levels
        // deep is rejected instead of growing the call stack.
        if (profundidad > 64) throw IOException("Anidamiento excesivo en el PDF")
        saltarBlancos()
        val c = mirar()
        if (c < 0) throw IOException("Fin de archivo inesperado")
        return when (c.toChar()) {
            '/' -> {
                posicion++
                NombrePdf(leerNombre())
            }

            '(' -> {
                posicion++
                CadenaPdf(leerCadenaLiteral())
            }

            '[' -> {
                posicion++
                val items = ArrayList<ObjetoPdf>()
                // Whitespace is skipped before the ']' check so that "[ 1 2 ]" closes correctly;
                // elements are parsed recursively.
                while (true) {
                    saltarBlancos()
                    val d = mirar()
                    if (d < 0) throw IOException("Arreglo sin cerrar")
                    if (d == ']'.code) {
                        posicion++
                        break
                    }
                    items.add(leerObjeto(lector, profundidad + 1))
                    // Caps memory use on hostile input.
                    if (items.size > 5_000_000) throw IOException("Arreglo demasiado grande")
                }
                ArregloPdf(items)
            }

            '<' ->
                if (byteEn(posicion + 1) == '<'.code) {
                    // "<<" opens a dictionary, while a single '<' opens a hex string.
                    posicion += 2
                    val entradas = LinkedHashMap<String, ObjetoPdf>()
                    while (true) {
                        saltarBlancos()
                        val d = mirar()
                        if (d < 0) throw IOException("Diccionario sin cerrar")
                        if (d == '>'.code && byteEn(posicion + 1) == '>'.code) {
                            posicion += 2
                            break
                        }
                        val clave = leerObjeto(lector, profundidad + 1)
                        // The discarded object is not paired with a value, so the object after it
                        // is read as the next candidate key.
                        if (clave !is NombrePdf) continue // basura: ignorar entrada
                        saltarBlancos()
                        // valor ausente antes de '>>': no comer el '>>' del cierre
                        if (mirar() == '>'.code && byteEn(posicion + 1) == '>'.code) continue
                        // A repeated key overwrites the earlier value but keeps its original
                        // insertion position in the LinkedHashMap.
                        entradas[clave.nombre] = leerObjeto(lector, profundidad + 1)
                    }
                    DiccionarioPdf(entradas)
                } else {
                    // The '<' has been consumed, so leerCadenaHex reads up to and including the
                    // closing '>'.
                    posicion++
                    CadenaPdf(leerCadenaHex())
                }

            '+', '-', '.', in '0'..'9' -> {
                // Reads the sign, digits and one dot; decimales counts the digits after the dot.
                val numero = leerNumero()
                // "n g R": referencia indirecta sólo si lo literal es un ENTERO no negativo
                // (un real o un signo acá es basura, no una referencia)
                if (lector != null && numero.decimales == 0 && numero.valor >= 0 &&
                    c != '+'.code && c != '-'.code
                ) {
                    // Saves the position just after the first integer so that a failed reference
                    // match can rewind. "12 0 R" gives ReferenciaPdf(12, 0), while "12 0 obj"
                    // rewinds and returns the number 12.
                    val guardada = posicion
                    saltarBlancos()
                    if (mirar() in '0'.code..'9'.code) {
                        val gen = leerNumero()
                        saltarBlancos()
                        if (gen.decimales == 0 && mirar() == 'R'.code) {
                            val tras = byteEn(posicion + 1)
                            // The 'R' must be followed by a boundary, so "12 0 Rx" is not taken as
                            // a reference.
                            if (tras < 0 || esBlanco(tras) || esDelimitador(tras)) {
                                posicion++
                                return ReferenciaPdf(
                                    numero.valor.toInt(),
                                    gen.valor.toInt(),
                                )
                            }
                        }
                    }
                    // Bytes consumed while probing for the generation number are given back.
                    posicion = guardada
                }
                numero
            }

            else -> {
                // Palabra regular: null, booleanos o un nombre sin barra. Un delimitador suelto
                // da una palabra vacía: se salta y se toma como null.
                val palabra = leerPalabra()
                when (palabra) {
                    "" -> {
                        posicion++
                        NuloPdf
                    }
                    "null" -> NuloPdf
                    "true" -> BooleanoPdf(true)
                    "false" -> BooleanoPdf(false)
                    else -> NombrePdf(palabra)
                }
            }
        }
    }

    /**
     * A sign is accepted only as the first character, and only one dot is allowed. "-3.25" gives
     * -3.25 with decimales 2. Text that does not parse, such as "-" or ".", becomes 0.0.
     */
    private fun leerNumero(): NumeroPdf {
        val sb = StringBuilder()
        var decimales = 0
        var tras = false
        while (true) {
            val c = mirar()
            if (c < 0) break
            val ch = c.toChar()
            when {
                ch.isDigit() || ((ch == '+' || ch == '-') && sb.isEmpty()) -> {
                    sb.append(ch)
                    if (tras && ch.isDigit()) decimales++
                }

                ch == '.' && !tras -> {
                    sb.append(ch)
                    tras = true
                }

                else -> break
            }
            posicion++
            if (sb.length > 64) break
        }
        return NumeroPdf(
            sb.toString().toDoubleOrNull() ?: 0.0,
            decimales,
        )
    }

    /**
     * Reads after the '/' that was already consumed. "A#20B" decodes to "A B". A '#' not followed
     * by two hex digits is kept as is. The bytes are decoded as UTF-8.
     */
    private fun leerNombre(): String {
        val out = ByteArrayOutputStream()
        while (true) {
            val c = mirar()
            if (c < 0 || esBlanco(c) || esDelimitador(c)) break
            if (c == '#'.code) { // #XX es un caracter escapado
                val h1 = Character.digit(byteEn(posicion + 1), 16)
                val h2 = Character.digit(byteEn(posicion + 2), 16)
                if (h1 >= 0 && h2 >= 0) {
                    out.write(h1 * 16 + h2)
                    posicion += 3
                    continue
                }
            }
            out.write(c)
            posicion++
            if (out.size() > 512) break // nombre patológico: cortar
        }
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * nivel starts at 1 because the opening '(' has already been consumed. Balanced inner
     * parentheses are kept, so "(a(b)c)" yields a(b)c. Reaching end of data returns what was read
     * so far.
     */
    private fun leerCadenaLiteral(): ByteArray {
        val out = ByteArrayOutputStream()
        var nivel = 1
        while (true) {
            val c = mirar()
            if (c < 0) break
            posicion++
            when (c) {
                '('.code -> {
                    nivel++
                    out.write(c)
                }

                ')'.code -> {
                    nivel--
                    if (nivel == 0) break
                    out.write(c)
                }

                '\\'.code -> {
                    val e = mirar()
                    if (e < 0) break
                    posicion++
                    when (e) {
                        'n'.code -> out.write(10)
                        'r'.code -> out.write(13)
                        't'.code -> out.write(9)
                        'b'.code -> out.write(8)
                        'f'.code -> out.write(12)
                        // A backslash before CR LF, CR or LF removes the line break from the
                        // string.
                        0x0D -> if (mirar() == 0x0A) posicion++ // continuación de línea
                        0x0A -> {}

                        in '0'.code..'7'.code -> { // escape octal: hasta 3 dígitos
                            // "\101" gives 65; the mask keeps values up to octal 777 within a
                            // byte.
                            var v = e - '0'.code
                            var i = 0
                            while (i < 2) {
                                val d = mirar()
                                if (d !in '0'.code..'7'.code) break
                                v = v * 8 + (d - '0'.code)
                                posicion++
                                i++
                            }
                            out.write(v and 0xFF)
                        }

                        else -> out.write(e) // escape no reconocido: el caracter, sin la barra
                    }
                }

                else -> out.write(c)
            }
            // Throws once the output exceeds 16 MiB.
            if (out.size() > 16 * 1024 * 1024) throw IOException("Cadena demasiado larga")
        }
        return out.toByteArray()
    }

    /**
     * Non-hex bytes such as whitespace are ignored, and digits are paired high then low. "<48 65
     * 7>" yields 0x48, 0x65, 0x70.
     */
    private fun leerCadenaHex(): ByteArray {
        val out = ByteArrayOutputStream()
        var alto = -1
        while (true) {
            val c = mirar()
            if (c < 0) break
            posicion++
            if (c == '>'.code) break
            val v = Character.digit(c, 16)
            if (v < 0) continue
            if (alto < 0) {
                alto = v
            } else {
                out.write(alto * 16 + v)
                alto = -1
            }
        }
        // An odd final digit is treated as the high nibble of a byte whose low nibble is 0.
        if (alto >= 0) out.write(alto * 16) // dígito final desparejo: 0 a la derecha
        return out.toByteArray()
    }

    companion object {
        /**
         * NUL, tab, LF, form feed, CR and space count as whitespace; the delimiters end names,
         * words and numbers.
         */
        fun esBlanco(c: Int) = c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32
        fun esDelimitador(c: Int) =
            c == '('.code || c == ')'.code || c == '<'.code || c == '>'.code ||
                c == '['.code || c == ']'.code || c == '{'.code || c == '}'.code ||
                c == '/'.code || c == '%'.code
    }
}
