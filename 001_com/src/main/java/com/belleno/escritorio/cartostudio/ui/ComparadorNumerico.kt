package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.simbologia.Simbologia

/** Comparador numérico (usa el mismo número de Simbologia). */
class ComparadorNumerico : Comparator<String> {
    /**
     * Orders texts by the value Simbologia.numero gives each, not alphabetically.
     */
    override fun compare(a: String, b: String) = compareValues(Simbologia.numero(a), Simbologia.numero(b))
}
