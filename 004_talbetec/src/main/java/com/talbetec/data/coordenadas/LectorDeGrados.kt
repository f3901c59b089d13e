package com.talbetec.data.coordenadas

import java.util.Locale

/**
 * Lectura de una coordenada geográfica escrita en grados.
 *
 * Del texto se lee el signo, las letras de hemisferio que puedan acompañar y
 * los números. Si el texto no son coordenadas en grados, se devuelve null.
 *
 * Un signo negativo o un hemisferio S o W (y sus variantes) dan un valor
 * negativo.
 */
object LectorDeGrados {

    data class Grados(val valor: Double, val hemisferio: Char?, val conSigno: Boolean)

    fun leer(texto: String): Grados? {
        /**
         * ROOT keeps uppercasing independent of the device language.
         */
        var t = texto.trim().uppercase(java.util.Locale.ROOT)
        if (t.isEmpty()) return null

        // Variantes del símbolo de grado, minuto y segundo.
        t = t.replace('º', '°').replace('˚', '°')
            .replace('’', '\'').replace('′', '\'').replace('´', '\'').replace('`', '\'')
            .replace('”', '"').replace('″', '"').replace("''", "\"")

        var hemisferio: Char? = null
        /**
         * The lookahead stops "N" or "S" matching the start of a longer word.
         */
        val inicio = Regex("^(NORTE|SUR|ESTE|OESTE|N|S|E|W|O)(?![A-Z])\\.?\\s*").find(t)
        if (inicio != null) {
            hemisferio = letra(inicio.groupValues[1])
            t = t.substring(inicio.range.last + 1)
        }

        // Con «D» entre cifras, una «S» final son segundos, no el hemisferio sur.
        val conLetrasDeGrados = Regex("\\d\\s*D\\s*\\d").containsMatchIn(t)
        val fin = Regex("\\s*(?<![A-Z])(NORTE|SUR|ESTE|OESTE|N|S|E|W|O)\\.?$").find(t)
        if (fin != null) {
            val n = fin.groupValues[1]
            // E.g. "40D26M46S": the final S is seconds, so it stays in the text.
            val valida = if (conLetrasDeGrados && n == "S") null else fin
            if (valida != null) {
                // A leading hemisphere wins; a trailing one is still stripped.
                if (hemisferio == null) hemisferio = letra(valida.groupValues[1])
                t = t.substring(0, valida.range.first)
            }
        }
        t = t.trim()

        val negativo = t.startsWith("-")
        /**
         * The sign is recorded before stripping so the negation applies at the end.
         */
        if (t.startsWith("-") || t.startsWith("+")) t = t.substring(1).trim()
        // Queda el número: cifras con separadores o símbolos de grado.
        if (!t.matches(Regex("[0-9.,°'\":DMS\\s]+"))) return null

        /**
         * Comma decimals become dots, e.g. "12,5" reads as 12.5.
         */
        val partes = NUMERO.findAll(t).map { it.value.replace(',', '.').toDouble() }.toList()
        /**
         * Degrees, minutes and seconds at most.
         */
        if (partes.isEmpty() || partes.size > 3) return null
        val g = partes[0]
        val m = partes.getOrNull(1) ?: 0.0
        val s = partes.getOrNull(2) ?: 0.0
        // Con minutos, los grados han de ser enteros y los minutos menores de 60;
        // con segundos, los minutos han de ser enteros y los segundos menores de 60.
        if (partes.size >= 2 && (m >= 60.0 || g % 1.0 != 0.0)) return null
        if (partes.size == 3 && (s >= 60.0 || m % 1.0 != 0.0)) return null

        /**
         * E.g. 40°26'46" gives 40 + 26/60 + 46/3600 ≈ 40.4461.
         */
        val grados = g + m / 60.0 + s / 3600.0
        // El signo negativo o un hemisferio S o W dan un valor negativo.
        val porLetra = hemisferio == 'S' || hemisferio == 'W'
        /**
         * A minus and S together negate once: "-10 S" is -10.
         */
        val resultado = if (negativo || porLetra) -grados else grados
        /**
         * True for a minus sign or any hemisphere letter, N and E included.
         */
        return Grados(resultado, hemisferio, conSigno = negativo || hemisferio != null)
    }

    private val NUMERO = Regex("\\d+(?:[.,]\\d+)?")

    /**
     * O and OESTE also land here as west.
     */
    private fun letra(palabra: String): Char = when (palabra) {
        "N", "NORTE" -> 'N'
        "S", "SUR" -> 'S'
        "E", "ESTE" -> 'E'
        else -> 'W'
    }
}
