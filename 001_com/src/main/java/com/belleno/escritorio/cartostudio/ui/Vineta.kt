/*
 * Puts a bullet and two spaces before a string, so "Capas" becomes "•  Capas".
 */
package com.belleno.escritorio.cartostudio.ui

internal object Vineta : (String) -> CharSequence {
    override fun invoke(it: String) = "•  $it"
}
