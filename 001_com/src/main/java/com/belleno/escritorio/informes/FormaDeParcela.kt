package com.belleno.escritorio.informes

import java.util.Locale

/**
 * Cómo se describe en los informes una forma de parcela: subtítulo, adjetivo,
 * dimensiones y modo de replanteo.
 */
data class FormaDeParcela(
    val subtitulo: String,
    val adjetivo: String,
    val dimensiones: String,
    val comoSeReplanteo: String,
) {
    /** El adjetivo, en singular o en plural. `plural = true` para varias parcelas. */
    fun adjetivo(plural: Boolean): String = if (plural) adjetivo + (if (adjetivo.last() in "aeiou") "s" else "es") else adjetivo

    companion object {
        /**
         * The side appears twice, so 20.0 gives "20.00 × 20.00 m".
         */
        fun cuadrada(ladoM: Double) = FormaDeParcela(
            subtitulo = "Parcelas cuadradas de tamaño fijo",
            adjetivo = "cuadrada",
            dimensiones = "${num(ladoM)} × ${num(ladoM)} m",
            comoSeReplanteo = "Cada parcela se replantea midiendo sus lados con cinta desde una esquina.",
        )

        /**
         * Only the radius is given, so 12.5 gives "radio 12.50 m".
         */
        fun circular(radioM: Double) = FormaDeParcela(
            subtitulo = "Parcelas circulares multiespecie de radio fijo",
            adjetivo = "circular",
            dimensiones = "radio ${num(radioM)} m",
            comoSeReplanteo = "Cada parcela se replantea con cinta desde un centro estaqueado " +
                "y georreferenciado, que permite volver a ella para remedirla y situarla en un plano.",
        )

        /**
         * Locale.US keeps a dot as decimal separator on any machine, always two decimals: 5.0 →
         * "5.00".
         */
        private fun num(v: Double) = "%.2f".format(Locale.US, v)
    }
}
