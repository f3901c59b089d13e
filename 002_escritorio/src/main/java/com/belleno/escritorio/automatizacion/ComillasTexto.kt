/*
 * Wraps a string in double quotes, for lists in error messages.
 */
package com.belleno.escritorio.automatizacion

internal object ComillasTexto : (String) -> CharSequence {
    override fun invoke(it: String) = "\"$it\""
}
