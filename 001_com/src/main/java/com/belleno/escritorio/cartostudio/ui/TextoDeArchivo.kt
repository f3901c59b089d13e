/*
 * Formats a file as an indented bullet followed by its bare name.
 */
package com.belleno.escritorio.cartostudio.ui

import java.io.File

internal object TextoDeArchivo : (File) -> CharSequence {
    override fun invoke(it: File) = "  \u2022  ${it.name}"
}
