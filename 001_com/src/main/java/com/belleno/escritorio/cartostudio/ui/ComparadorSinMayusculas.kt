/*
 * Orders strings ignoring case; Locale.ROOT keeps the order independent of the system locale.
 */
package com.belleno.escritorio.cartostudio.ui

import java.util.Locale

class ComparadorSinMayusculas : Comparator<String> {
    override fun compare(a: String, b: String) =
        compareValues(a.lowercase(Locale.ROOT), b.lowercase(Locale.ROOT))
}
