/*
 * Wraps a string in guillemets, so "x" becomes «x».
 */
package com.belleno.escritorio.cartostudio.ui

private object EnvolverEnAngulos : (String) -> CharSequence {

    override fun invoke(c: String): CharSequence = "«$c»"
}
