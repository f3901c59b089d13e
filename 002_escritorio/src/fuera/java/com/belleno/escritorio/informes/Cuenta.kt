package com.belleno.escritorio.informes

object Cuenta {

    /**
     * "14 árboles", "3 parcelas", "1 especie", "0 árboles".
     *
     * La concordancia depende del número real: evita un "1 parcelas" en el informe.
     */
    fun de(n: Int, singular: String, plural: String = singular + "s"): String {
        // Only exactly 1 takes the singular, so 0 and negative counts read as plural: "0 árboles".
        val palabra = if (n == 1) singular else plural
        // The default plural just appends "s", so nouns like "árbol" need their plural passed in.
        return "$n $palabra"
    }

    /** "está", "están"… Para los casos en los que no cabe un giro más limpio. */
    fun verbo(n: Int, singular: String, plural: String): String =
        if (n == 1) singular else plural

    /**
     * "2 de los 7 árboles", "los 7 árboles", "el único árbol", "ningún árbol".
     */
    fun deUnTotal(
        parte: Int,
        total: Int,
        singular: String,
        plural: String = singular + "s",
        femenino: Boolean = false
    ): String {
        val articulo = if (femenino) "las" else "los"
        return when {
            // A total of zero or less wins over any part value and uses the singular noun.
            total <= 0 -> "${if (femenino) "ninguna" else "ningún"} $singular"
            total == 1 -> "${if (femenino) "la única" else "el único"} $singular"
            // A part at or above the total collapses to the whole: 9 of 7 reads "los 7 árboles".
            parte >= total -> "$articulo ${de(total, singular, plural)}"
            else -> "$parte de $articulo ${de(total, singular, plural)}"
        }
    }

    /**
     * La parte limitada al total; con un total de uno o menos devuelve siempre 1.
     */
    fun cuantosDe(parte: Int, total: Int): Int =
        if (total <= 1) 1 else if (parte >= total) total else parte
}
