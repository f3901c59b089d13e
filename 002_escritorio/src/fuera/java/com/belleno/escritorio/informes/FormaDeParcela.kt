package com.belleno.escritorio.informes

import java.util.Locale

/**
 * La forma de las parcelas de un trabajo, en lo que a informar se refiere.
 *
 * Una parcela cuadrada se replantea con cinta desde una esquina; una circular, con cinta
 * desde un centro estaqueado y georreferenciado.
 */
data class FormaDeParcela(
    val subtitulo: String,
    /** Como se le nombra en un párrafo: "circular", "cuadrada". */
    val adjetivo: String,
    /** Como se describe en un parrafo: "radio 11,28 m", "6,00 × 6,00 m". */
    val dimensiones: String,
    /** Lo que cambia al replantearla, en una frase. */
    val comoSeReplanteo: String
) {
    /**
     * The plural appends "s" after a vowel and "es" after a consonant: "cuadrada" becomes
     * "cuadradas" and "circular" becomes "circulares".
     */
    fun adjetivo(plural: Boolean): String = when {
        !plural -> adjetivo
        adjetivo.isEmpty() || adjetivo.last() in "aeiou" -> "${adjetivo}s"
        else -> "${adjetivo}es"
    }

    /**
     * Each factory fixes the subtitle, adjective and setout sentence, so only the dimensions
     * depend on the argument.
     */
    companion object {
        /** El lado en m. Se escribe con coma decimal. */
        fun cuadrada(ladoM: Double) = FormaDeParcela(
            subtitulo = "Parcelas cuadradas de tamaño fijo",
            adjetivo = "cuadrada",
            dimensiones = "${num(ladoM)} × ${num(ladoM)} m",
            comoSeReplanteo = "Cada parcela se replantea midiendo sus lados con cinta desde una esquina."
        )

        /** El radio en m: "radio 11,28 m". */
        fun circular(radioM: Double) = FormaDeParcela(
            subtitulo = "Parcelas circulares multiespecie de radio fijo",
            adjetivo = "circular",
            dimensiones = "radio ${num(radioM)} m",
            comoSeReplanteo = "Cada parcela se replantea con la cinta desde un centro estaqueado, que se georreferencia: ese punto es la parcela, y es lo que permite volver a ella para remedirla y situarla en un plano."
        )

        /**
         * Locale.US guarantees a point as the decimal separator, so swapping it gives a comma
         * whatever the machine's locale. For example, 11.284 becomes "11.28" and then "11,28".
         * There is no thousands grouping, so 1234.5 gives "1234,50".
         */
        private fun num(v: Double): String =
            String.format(Locale.US, "%.2f", v).replace('.', ',')
    }
}
