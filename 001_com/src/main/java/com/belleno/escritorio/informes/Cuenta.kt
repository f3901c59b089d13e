package com.belleno.escritorio.informes

/**
 * Frases de cantidad que concuerdan en número: singular cuando sale uno, plural si no.
 */
internal object Cuenta {

    /**
     * Zero and negative counts take the plural. The default plural only appends "s", so words with
     * other plurals must pass it.
     */
    fun de(n: Int, singular: String, plural: String = "${singular}s"): String {
        val p = Redaccion.entero(n)
        return if (n == 1) "$p $singular" else "$p $plural"
    }

    /** Solo el verbo, para los casos en que el plural no cuelga de ningún número. */
    fun verbo(n: Int, singular: String, plural: String): String =
        if (n == 1) singular else plural

    /**
     * Dice cuántos hay de un total: «ningún», «el único», «los N» o «P de los N»,
     * en masculino o en femenino.
     */
    fun deUnTotal(parte: Int, total: Int, singular: String, plural: String = "${singular}s",
                  femenino: Boolean = false): String {
        val articulo = if (femenino) "las" else "los"
        return when {
            // With total zero or below, parte is ignored.
            total <= 0 -> if (femenino) "ninguna $singular" else "ningún $singular"
            total == 1 -> if (femenino) "la única $singular" else "el único $singular"
            // A parte above the total is capped and reads as all of them.
            parte >= total -> "$articulo ${de(total, singular, plural)}"
            else -> "${Redaccion.entero(parte)} de $articulo ${de(total, singular, plural)}"
        }
    }

    /**
     * Cuántos van «de» los que hay: la parte, limitada al total, y 1 si el total no pasa de uno.
     */
    fun cuantosDe(parte: Int, total: Int): Int =
        when {
            // Follows the cases of deUnTotal: a total of one or less gives 1, even when parte or
            // total is 0.
            total <= 1 -> 1
            parte >= total -> total
            else -> parte
        }
}
