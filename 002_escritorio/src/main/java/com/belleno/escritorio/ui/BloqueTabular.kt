/*
 * Splits pasted spreadsheet text into rows of cells in two passes. The first pass picks one
 * separator from the unquoted part of the first line. The second pass walks the whole text and
 * handles quotes, doubled quotes and CRLF. Bad quoting fails through require instead of returning
 * a partial result.
 */
package com.belleno.escritorio.ui

/**
 * Lee un bloque de celdas pegado desde una hoja de cálculo sin deshacer la
 * celda ni la fila cuando el usuario pega un texto con comas o saltos.
 */
object BloqueTabular {
    fun leer(texto: String): List<List<String>> {
        if (texto.isEmpty()) return emptyList()

        // Quoted text is left out here, so separators and line breaks inside quotes are not
        // counted. A quote only opens at the start or right after a tab, semicolon or comma.
        val primeraLinea = buildString {
            var citada = false
            for (caracter in texto) {
                when {
                    caracter == '"' && (citada || isEmpty() || last() in "\t;,") ->
                        citada = !citada
                    citada -> Unit
                    caracter == '\r' || caracter == '\n' -> break
                    else -> append(caracter)
                }
            }
        }
        // Una sola cifra con coma decimal se toma como celda, no como separador.
        val separador = when {
            '\t' in primeraLinea -> '\t'
            ';' in primeraLinea -> ';'
            ',' in primeraLinea && '"' !in texto.substringBefore('\n') &&
                primeraLinea.trim().matches(Regex("[+-]?\\d+,\\d+")) -> '\t'
            ',' in primeraLinea -> ','
            else -> '\t'
        }

        val filas = mutableListOf<List<String>>()
        var fila = mutableListOf<String>()
        val celda = StringBuilder()
        var citada = false
        var cerrada = false

        fun terminarCelda() {
            fila.add(celda.toString())
            celda.setLength(0)
            // Clearing cerrada lets the next cell open a quote again.
            cerrada = false
        }

        var i = 0
        while (i < texto.length) {
            val c = texto[i]
            when {
                // Inside quotes, separators and line breaks stay in the cell. A doubled quote adds
                // one quote, so "a""b" gives a"b.
                citada -> when {
                    c != '"' -> celda.append(c)
                    i + 1 < texto.length && texto[i + 1] == '"' -> {
                        celda.append('"')
                        i++
                    }
                    else -> {
                        citada = false
                        cerrada = true
                    }
                }
                c == separador -> terminarCelda()
                c == '\n' || c == '\r' -> {
                    terminarCelda()
                    filas += fila
                    fila = mutableListOf()
                    // Skipping the LF after a CR makes CRLF end one row, not two.
                    if (c == '\r' && i + 1 < texto.length && texto[i + 1] == '\n') i++
                }
                // A quote opens only as the first character of a fresh cell. Anywhere else it is
                // kept literally.
                c == '"' && celda.isEmpty() && !cerrada -> citada = true
                cerrada && c.isWhitespace() -> Unit
                // Only whitespace may follow a closing quote, and it is dropped. The row number in
                // the message is 1-based.
                cerrada -> require(false) { "Texto inesperado despues de las comillas, fila ${filas.size + 1}." }
                else -> celda.append(c)
            }
            i++
        }

        require(!citada) { "Faltan comillas de cierre en la fila ${filas.size + 1}. No se ha pegado el bloque." }
        // A trailing line break has already stored the last row, so "a\tb\n" gives just [a, b].
        // cerrada keeps a final empty quoted cell "".
        if (celda.isNotEmpty() || fila.isNotEmpty() || cerrada) {
            terminarCelda()
            filas += fila
        }
        return filas
    }
}
